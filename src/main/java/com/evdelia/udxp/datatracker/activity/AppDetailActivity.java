/*
 * Shows the usage details of one app. launch starts the screen with a package name extra. onCreate
 * applies the dark theme when settings ask for it, then hands two listeners to the shared
 * UsageSettings singleton, each set to that package and the current page index. The app data
 * listener fills the header views: name, last use, data used on the selected channel, duration and
 * icon. The timeline listener passes rows to a TimelineAdapter shown in the RecyclerView, and the
 * progress callbacks of both listeners do nothing.
 */
package com.evdelia.udxp.datatracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import contract.AppDataListener;
import contract.TimelineView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.evdelia.udxp.datatracker.R;
import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.TimeLine;
import com.evdelia.udxp.datatracker.apis.utils.UsageUtils;
import com.evdelia.udxp.datatracker.router.DataUsageConfiguration;

import app.usage.list.TimelineAdapter;
import usage.UsageSettings;

import java.util.List;

public class AppDetailActivity extends AppCompatActivity {

    /**
     * The extra key here must match the one onCreate reads back; if it is absent, getStringExtra
     * yields null and both requests get a null package name.
     */
    public static void launch(Activity activity, String packageName) {
        Intent intent = new Intent(activity, AppDetailActivity.class);
        intent.putExtra("_packageName", packageName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme has to run before setContentView so the inflated layout picks up the dark
        // style; the colours of individual views are patched after inflation below.
        if (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK) {
            setTheme(R.style.Theme_DARK);
        }
        setContentView(R.layout.activity_app_detail);
        findViewById(R.id.backId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDetailActivity.this.finish();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.timelineRecyclerView);
        // The vertical divider between timeline rows gets its drawable set here, so the dark
        // branch can tint it before the decoration is attached further down.
        DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getDrawable(R.drawable.divider));
        // Dark mode recolours views one by one by id, so any view not named in this block keeps
        // its layout colours in dark mode.
        if (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK) {
            findViewById(R.id.app_detail_parent).setBackgroundColor(getColor(R.color.parent_layout_color_dark));
            ((CardView) findViewById(R.id.toolbar)).setCardBackgroundColor(getColor(R.color.toolbar_color_dark));
            ((ImageView) findViewById(R.id.backId)).setImageTintList(ColorStateList.valueOf(getColor(R.color.backId_color_dark)));
            ((TextView) findViewById(R.id.title)).setTextColor(getColor(R.color.title_color_dark));
            findViewById(R.id.app_detail_parent).setBackgroundColor(getColor(R.color.parent_layout_color_dark));
            ((CardView) findViewById(R.id.app_detail_dashboard)).setCardBackgroundColor(getColor(R.color.dashboard_bgcolor_dark));
            ((TextView) findViewById(R.id.name)).setTextColor(getColor(R.color.white));
            ((TextView) findViewById(R.id.last_launched)).setTextColor(getColor(R.color.white));
            ((TextView) findViewById(R.id.total_times_launched)).setTextColor(getColor(R.color.white));
            ((TextView) findViewById(R.id.launch_column)).setTextColor(getColor(R.color.launch_column_color_dark));
            ((TextView) findViewById(R.id.exit_column)).setTextColor(getColor(R.color.exit_column_color_dark));
            ((TextView) findViewById(R.id.duration_column)).setTextColor(getColor(R.color.duration_column_color_dark));
            findViewById(R.id.total_time_layout).setBackgroundColor(getColor(R.color.history_bgcolor_dark));
            ((TextView) findViewById(R.id.history)).setTextColor(getColor(R.color.white));
            // In dark mode the first two dividers are hidden, while the third stays visible and is
            // recoloured.
            findViewById(R.id.app_detail_divider1).setVisibility(View.GONE);
            findViewById(R.id.app_detail_divider2).setVisibility(View.GONE);
            findViewById(R.id.app_detail_divider3).setBackgroundColor(getColor(R.color.divider_color_dark));
            decoration.getDrawable().setTintList(ColorStateList.valueOf(getColor(R.color.divider_color_dark)));
        }
        // Null when the activity was started without the launch extra.
        String packageName = getIntent().getStringExtra("_packageName");
        // The listener goes to the settings singleton first, and the package name and page index
        // are set on the returned object afterwards; both requests read the same page index from
        // settings.
        UsageSettings.getInstance().newPackageRequest(new AppDataListener() {
            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showAppData(AppData appData, int resultCode) {
                // An empty or null app name leaves the title and name views with their layout
                // text; otherwise a name such as Notes makes the title "Notes Details".
                if (!TextUtils.isEmpty(appData.appName)) {
                    ((TextView) findViewById(R.id.title)).setText(appData.appName + " Details");
                    ((TextView) findViewById(R.id.name)).setText(appData.appName);
                }
                ((TextView) findViewById(R.id.last_launched)).setText(String.format(getString(R.string.text_app_time), UsageUtils.formatDate(appData.lastTimeUsed, "MMM dd, yyyy, HH:mm")));
                // Picks the byte count for the channel chosen in settings: CELLULAR uses mobile
                // usage, WIFI uses wifi usage and SUMMARIZED uses the total. Any other channel
                // leaves the count at 0, which is then formatted as a zero size.
                long dataValue = 0;
                switch (UsageSettings.getInstance().getChannelName()) {
                    case CELLULAR:
                        dataValue = appData.mobileUsage;
                        break;
                    case WIFI:
                        dataValue = appData.wifiUsage;
                        break;
                    case SUMMARIZED:
                        dataValue = appData.totalUsage;
                        break;
                }
                // The size is wrapped in a bold font tag whose colour follows the theme, white in
                // dark mode and near-black otherwise, and Html.fromHtml turns that markup into
                // spans.
                String datavalue = getString(R.string.app_detail_data_used) + (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK ? "<font color='#ffffff'><b> " : "<font color='#1a1a1d'><b> ") +
                        UsageUtils.formatSize(dataValue)
                        + "</b></font>";

                ((TextView) findViewById(R.id.data_used)).setText(Html.fromHtml(datavalue), TextView.BufferType.SPANNABLE);
                // The bold tags sit inside the format argument, so only the duration is bold, not
                // the rest of the resource text; the result goes into the total_times_launched
                // view.
                String values = String.format(getString(R.string.duration), "<b>" + UsageUtils.formatDuration(appData.duration) + "</b>");
                ((TextView) findViewById(R.id.total_times_launched)).setText(Html.fromHtml(values), TextView.BufferType.SPANNABLE);
                // Glide.with(activity) ties the icon load to this activity's lifecycle; Glide refuses
                // a load for a destroyed activity, so a result that comes after the screen is left
                // loads no icon.
                if (!isFinishing() && !isDestroyed()) Glide.with(AppDetailActivity.this).load(appData.icon).transition(new DrawableTransitionOptions().crossFade()).into((ImageView) findViewById(R.id.icon));
            }
        }).setPackageName(packageName).setPageIndex(UsageSettings.getInstance().getPageIndex());

        // The adapter is built with the application context, so it holds no reference to this
        // activity.
        final TimelineAdapter adapter = new TimelineAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(decoration);
        // The adapter is attached before this request is set up, so rows delivered at any point
        // land in a RecyclerView that already has it; the list of lists is passed to the adapter
        // unchanged.
        UsageSettings.getInstance().newTimelineRequest(new TimelineView() {
            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showTimeline(List<List<TimeLine>> timelines) {
                adapter.setTimelines(timelines);
            }
        }).setPackageName(packageName).setPageIndex(UsageSettings.getInstance().getPageIndex());
    }
}
