/*
 * Lists app sessions in a RecyclerView. For each item, the launch and exit timestamps are
 * formatted with formatTime and the time between them is shown. A missing or null launch or exit
 * entry shows the in_use string instead, and because its millisecond value then stays 0, the
 * duration is cleared. The list comes from setTimelines. The Context passed to the constructor
 * supplies strings, and each new holder takes dark-theme colours from it when UsageSettings
 * reports the dark theme.
 */
package app.usage.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelia.udxp.datatracker.R;
import com.evdelia.udxp.datatracker.apis.model.TimeLine;
import com.evdelia.udxp.datatracker.apis.utils.UsageUtils;
import com.evdelia.udxp.datatracker.router.DataUsageConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import usage.UsageSettings;

/**
 * Each item is a list of TimeLine entries. Entry 0 is the launch, entry 1 the app's data and entry 2
 * the exit.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineViewHolder> {

    private Context context;
    private List<List<TimeLine>> timelines;

    /**
     * Keeps a strong reference to the Context, used for string and colour lookups while holders
     * are created and bound.
     */
    public TimelineAdapter(Context context) {
        this.context = context;
        String[] cColors = context.getResources().getStringArray(R.array.array_palette);

    }

    @NonNull
    @Override
    public TimelineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int itemLayout = R.layout.item_timeline2;

        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new TimelineViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull TimelineViewHolder holder, int position) {

        List<TimeLine> timeLine = timelines.get(position);
        long startTimeMills = 0;
        long endTimeMills = 0;
        // The size checks guard the fixed slots: a list with only one entry has a launch but no
        // exit, so that row shows in_use as its exit time.
        if (timeLine.size() >= 1 && timeLine.get(0) != null) {
            String startTime = formatTime(timeLine.get(0).timestamp);
            startTimeMills = timeLine.get(0).timestamp;
            holder.launchTime.setText(startTime);
        } else {
            holder.launchTime.setText(context.getResources().getString(R.string.in_use));
        }

        if (timeLine.size() >= 3 && timeLine.get(2) != null) {
            String endTime = formatTime(timeLine.get(2).timestamp);
            endTimeMills = timeLine.get(2).timestamp;
            holder.exitTime.setText(endTime);
        } else {
            holder.exitTime.setText(context.getResources().getString(R.string.in_use));
        }

        // The duration is shown only when both timestamps are positive. For example, 09:00:00 to
        // 09:05:30 gives 330000 ms. In any other case usageTime is cleared.
        if (startTimeMills > 0 && endTimeMills > 0) {
            holder.usageTime.setText(UsageUtils.formatDuration(endTimeMills - startTimeMills));
        } else {
            holder.usageTime.setText("");
        }
    }

    public void setTimelines(List<List<TimeLine>> timelines) {
        this.timelines = timelines;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return timelines != null ? timelines.size() : 0;
    }

    /**
     * Compares the timestamp with the start of today in the default time zone. A timestamp at or
     * before today's midnight uses the dd MMM hh:mm aa pattern, which adds day and month. A later
     * one shows only the 12-hour clock with seconds, such as 09:05:30 AM.
     */
    private String formatTime(long timeStamp) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        String pattern = "";

        if (timeStamp <= c.getTimeInMillis())
            pattern = "dd MMM hh:mm aa";
        else
            pattern = "hh:mm:ss aa";

        // A new SimpleDateFormat is built on every call in the default locale, so month names and
        // the AM/PM marker follow the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

        return sdf.format(new Date(timeStamp));
    }

    static class TimelineViewHolder extends RecyclerView.ViewHolder {

        TextView launchTime;
        TextView exitTime;
        TextView usageTime;

        TimelineViewHolder(View itemView, Context context) {
            super(itemView);
            launchTime = itemView.findViewById(R.id.launch_time);
            ViewGroup parent = itemView.findViewById(R.id.layout);
            exitTime = itemView.findViewById(R.id.exit_time);
            usageTime = itemView.findViewById(R.id.usage_time);

            // Dark colours are applied once, when the holder is built; binding never sets them
            // again.
            if (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK) {
                launchTime.setTextColor(context.getColor(R.color.launch_time_color_dark));
                exitTime.setTextColor(context.getColor(R.color.exit_time_color_dark));
                usageTime.setTextColor(context.getColor(R.color.usage_time_color_dark));
            }
        }

    }
}
