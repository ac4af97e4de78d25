/*
 * Feeds a RecyclerView with one row per AppData. The list given to setAppList is stored and
 * counted by getItemCount, and onBindViewHolder fills each row's name, data figure, last-use time,
 * duration, icon and progress bar. Which usage figure is shown comes from the channel in the
 * shared UsageSettings singleton, and whether the last-use time appears depends on its page index;
 * both are read again at every bind. The theme is read only when a holder is created, so dark
 * colours are fixed per holder rather than per bind. Tapping a row opens AppDetailActivity for
 * that row's package.
 */
package app.usage.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.evdelia.udxp.datatracker.R;
import com.evdelia.udxp.datatracker.activity.AppDetailActivity;
import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.utils.UsageUtils;
import com.evdelia.udxp.datatracker.router.DataUsageConfiguration;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.lang.ref.WeakReference;
import java.util.List;

import usage.UsageSettings;

public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppUsageViewHolder> {

    /**
     * Held weakly so the adapter does not keep the Context alive; every get() below relies on it
     * still being reachable while rows are created and bound.
     */
    private WeakReference<Context> contextRef;
    private List<AppData> appList;

    public AppUsageAdapter(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @NonNull
    @Override
    public AppUsageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int itemLayout = R.layout.item_app_usage_6;

        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        // The holder receives the same weak reference so its constructor can look up the
        // dark-theme colours.
        return new AppUsageViewHolder(view, contextRef);
    }

    @Override
    public void onBindViewHolder(@NonNull AppUsageViewHolder holder, int position) {

        final AppData app = getAppAt(position);
        holder.appName.setText(app.appName);

        long dataUsed = 0;
        // Picks the byte count for the current channel: CELLULAR uses mobileUsage, WIFI uses
        // wifiUsage and SUMMARIZED uses totalUsage, while any other value keeps 0.
        switch (UsageSettings.getInstance().getChannelName()) {
            case CELLULAR:
                dataUsed = app.mobileUsage;
                break;
            case WIFI:
                dataUsed = app.wifiUsage;
                break;
            case SUMMARIZED:
                dataUsed = app.totalUsage;
                break;
        }

        holder.dataUsed.setText(UsageUtils.formatSize(dataUsed));

        bindLaunchTime(holder.appTime, app.lastTimeUsed);

        // Rows for the package com.tether hide the duration line. Every other row sets VISIBLE
        // explicitly, because a recycled holder may have been hidden by an earlier bind.
        if (app.packageName.equals("com.tether")) {
            holder.launchCount.setVisibility(View.GONE);
        } else {
            holder.launchCount.setVisibility(View.VISIBLE);
            holder.launchCount.setText(String.format(contextRef.get().getString(R.string.duration), UsageUtils.formatDuration(app.duration)));
        }

        Glide.with(contextRef.get()).load(app.icon).transition(new DrawableTransitionOptions().crossFade()).into(holder.appImage);

        // The click handler casts the row's own context to Activity, so the list must be inflated
        // under an Activity context.
        holder.parent.setOnClickListener(v -> AppDetailActivity.launch((Activity) v.getContext(), app.packageName));

        // usagePercentage is read as a share of 100, so a value of 42 fills 42 percent of the bar.
        holder.progressBar.setMax(100);
        holder.progressBar.setProgress(app.usagePercentage);
    }

    /**
     * Return AppData to show in the current position of RecyclerView. If the position received has no data to
     * show, null is returned.
     */
    private AppData getAppAt(final int position) {
        if (appList.size() > position) {
            return appList.get(position);
        }

        return null;
    }

    /**
     * Keeps the caller's list itself, not a copy, and rebinds every row. Until the first call,
     * getItemCount reports zero and nothing is bound.
     */
    public void setAppList(List<AppData> appList) {
        this.appList = appList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return appList != null ? appList.size() : 0;
    }

    private void bindLaunchTime(TextView appTime, long launchTime) {
        // Page 0 shows the last-use time through the text_app_time string, using the pattern MMM
        // dd, yyyy, HH:mm. Pages 1, 2, 3 and 5 hide the view.
        switch (UsageSettings.getInstance().getPageIndex()) {
            case 0:
                appTime.setVisibility(View.VISIBLE);
                appTime.setText(String.format(contextRef.get().getString(R.string.text_app_time), UsageUtils.formatDate(launchTime, "MMM dd, yyyy, HH:mm")));
                break;

            case 1:
            case 2:
            case 3:
            case 5:
                appTime.setVisibility(View.GONE);
                break;

        }
    }

    static class AppUsageViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup parent;
        private TextView appName;
        private TextView appTime;
        private ImageView appImage;
        private TextView launchCount;
        private TextView dataUsed;
        private LinearProgressIndicator progressBar;

        AppUsageViewHolder(@NonNull View itemView, WeakReference<Context> contextRef) {
            super(itemView);

            parent = itemView.findViewById(R.id.parent);
            appName = itemView.findViewById(R.id.app_name);
            appTime = itemView.findViewById(R.id.app_time);
            appImage = itemView.findViewById(R.id.app_image);
            launchCount = itemView.findViewById(R.id.launch_count);
            dataUsed = itemView.findViewById(R.id.data_used);
            progressBar = itemView.findViewById(R.id.progressBar);

            // Dark colours are set only here, when the holder is created, so a holder created
            // under the light theme keeps the layout's colours.
            if (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK) {
                appName.setTextColor(contextRef.get().getColor(R.color.app_name_color_dark));
                dataUsed.setTextColor(contextRef.get().getColor(R.color.data_used_color_dark));
                appTime.setTextColor(contextRef.get().getColor(R.color.app_time_color_dark));
                launchCount.setTextColor(contextRef.get().getColor(R.color.launch_count_color_dark));
                progressBar.setTrackColor(contextRef.get().getColor(R.color.progress_track_color_dark));
            }
        }

    }
}
