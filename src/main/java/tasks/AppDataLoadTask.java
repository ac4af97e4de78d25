/*
 * Loads per-app usage off the main thread and totals it. onPreExecute calls onStart, and
 * doInBackground asks AppUsageCollector for the list of the given type. onPostExecute runs back on
 * the main thread: it marks each app launchable and sums month usage and the selected channel's
 * usage. It then passes the list and both totals to onResult.
 */
package tasks;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.evdelia.udxp.datatracker.apis.model.AppData;

import core.ContextProvider;
import networkusage.AppUsageCollector;
import usage.UsageSettings;

import java.util.List;

public class AppDataLoadTask extends AsyncTask<Integer, Integer, List<AppData>> {

    private LoadListener listener;

    public interface LoadListener {
        void onStart();
        void onResult(List<AppData> appDataList, long docTotal, long monthTotal);
    }

    public AppDataLoadTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<AppData> doInBackground(Integer... integers) {
        return AppUsageCollector.getInstance().getAppDataList(ContextProvider.getContext(), integers[0]);
    }
    
    public void startLoad(int typeIndex) {
        // The thread pool lets several loads run at once instead of queuing on AsyncTask's serial
        // executor; each task instance can be started only once.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, typeIndex);
    }

    @Override
    protected void onPostExecute(List<AppData> appDataList) {
        super.onPostExecute(appDataList);
        long docTotal = 0;
        long monthTotal = 0;
        // A null list yields totals of 0 and is still passed to the listener.
        if(appDataList != null) {
            for (AppData appData: appDataList) {
                monthTotal += appData.monthUsage;
                PackageManager packageManager =
                        ContextProvider.getContext().getPackageManager();
                Intent launchIntent =
                        packageManager.getLaunchIntentForPackage(appData.packageName);
                // An app counts as launchable only when the package manager has a launch intent
                // for it.
                appData.launchable = launchIntent != null;
                // Sum the usage of the selected channel only
                switch (UsageSettings.getInstance().getChannelName()){
                    // Example with WIFI selected: apps with wifiUsage 100 and 50 give docTotal
                    // 150, while monthTotal sums monthUsage whatever the channel.
                    case CELLULAR:
                        docTotal += appData.mobileUsage;
                        break;
                    case WIFI:
                        docTotal += appData.wifiUsage;
                        break;
                    case SUMMARIZED:
                        docTotal += appData.totalUsage;
                        break;
                }

            }
        }
        listener.onResult(appDataList, docTotal, monthTotal);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

}
