/*
 * Loads one page of timeline entries for a package in the background and delivers them grouped in
 * threes. doInBackground drops entries of event type 7 or 0 and puts the AppData from toAppData,
 * with eventType -1, before each type 2 entry. It then partitions the result, and onPostExecute
 * passes the groups to the listener on the main thread.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.TimeLine;
import com.google.common.collect.Lists;

import core.ContextProvider;
import networkusage.AppUsageCollector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TimelineLoadTask extends AsyncTask<String, Void, List<List<TimeLine>>> {

    private TimelineListener listener;
    private int page;
    /**
     * The context is captured weakly when the task is created, so get may return null if the
     * context has been collected.
     */
    private WeakReference<Context> contextRef =
            new WeakReference<>(ContextProvider.getContext());

    public interface TimelineListener {
        void onLoaded(List<List<TimeLine>> timeLineList);
    }

    public TimelineLoadTask(TimelineListener listener,int page) {
        this.listener = listener;
        this.page = page;
    }

    @Override
    protected List<List<TimeLine>> doInBackground(String... strings) {
        List<TimeLine> tempTimeLineList =
                AppUsageCollector.getInstance().getTimeLines(contextRef.get(), strings[0], page);
        // A raw list, so AppData and TimeLine entries can share it.
        List timeLineList = new ArrayList<>();

        for (TimeLine timeLine : tempTimeLineList) {
            int dataNetworkType = timeLine.eventType;

            if (dataNetworkType == 7
                    || dataNetworkType == 0)
                continue;

            // Entries of type 2 are preceded by their app data
            if (dataNetworkType == 2) {
                AppData appData = timeLine.toAppData();
                appData.eventType = -1;
                timeLineList.add(appData);
            }
            timeLineList.add(timeLine);

        } // End of top level for.

        // Partition makes consecutive groups of 3 with a shorter last one: 7 entries give groups
        // of 3, 3 and 1.
        return Lists.partition(timeLineList, 3);
    }

    @Override
    protected void onPostExecute(List<List<TimeLine>> timeLineList) {
        listener.onLoaded(timeLineList);
    }
}
