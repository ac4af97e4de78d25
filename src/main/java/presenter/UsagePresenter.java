/*
 * Loads per-app usage and the data-plan balance for an AppListView. loadUsage runs an
 * AppDataLoadTask, caches its list and totals in AppUsageHolder, sorts the apps by total usage and
 * shows them. In debug mode it also builds and shows transmit-byte summaries. loadBalance forwards
 * BalanceClient's result or error message to the view.
 */
package presenter;

import contract.AppListView;
import contract.UsageContractView;

import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.DataPlan;
import com.evdelia.udxp.datatracker.apis.model.DataUsage;
import com.evdelia.udxp.datatracker.apis.model.UserInfo;
import com.evdelia.udxp.datatracker.apis.utils.AppUsageHolder;

import network.BalanceClient;

import tasks.AppDataLoadTask;

import usage.UsageSettings;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsagePresenter implements UsageContractView {

    private final AppListView view;

    public UsagePresenter(AppListView view) {
        this.view = view;
    }
    @Override
    public void loadUsage(int typeIndex) {
        AppDataLoadTask task = new AppDataLoadTask(new AppDataLoadTask.LoadListener() {
            @Override
            public void onStart() {
                view.showProgress();
            }

            @Override
            public void onResult(List<AppData> appDataList, long docTotal, long monthTotal) {
                // The holder is updated before sorting, and AppUsagePresenter later looks up
                // single packages from it.
                AppUsageHolder.getInstance().setData(appDataList, docTotal, monthTotal);

                if(appDataList!=null)
                    Collections.sort(appDataList, new Comparator<AppData>() {
                        @Override
                        public int compare(AppData lhs, AppData rhs) {
                            // Comparing rhs to lhs gives descending order: totals 5 and 9 come out
                            // as 9, then 5.
                            return Long.valueOf(rhs.totalUsage).compareTo(lhs.totalUsage);
                        }
                    });

                view.showAppList(appDataList, docTotal, monthTotal,typeIndex);
                if(UsageSettings.getInstance().isDebugMode()) {
                    AppUsageHolder.getInstance().buildSummaries(appDataList);
                    // Each selected key must be present in getSummaries, because its entry's
                    // getTxBytes is read while sorting.
                    List<String> keyList = AppUsageHolder.getInstance().getSelectedKeys();
                    if (null != keyList)
                        Collections.sort(keyList, new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return Long.valueOf(AppUsageHolder.getInstance().getSummaries().get(rhs).getTxBytes()).compareTo(AppUsageHolder.getInstance().getSummaries().get(lhs).getTxBytes());
                            }
                        });
                    // Summaries are shown with the largest transmit count first.
                    List<DataUsage> summaryList = AppUsageHolder.getInstance().getSummaryList();
                    Collections.sort(summaryList, new Comparator<DataUsage>() {
                        @Override
                        public int compare(DataUsage lhs, DataUsage rhs) {
                            return Long.valueOf(rhs.getTxBytes()).compareTo(lhs.getTxBytes());
                        }
                    });
                    view.showSummaries(summaryList);
                }
                // Progress is hidden only after the list, and in debug mode the summaries, have
                // been shown.
                view.hideProgress();
            }
        });

        task.startLoad(typeIndex);
    }

    @Override
    public void loadBalance(UserInfo userInfo) {
        BalanceClient.getInstance().fetchBalance(new BalanceClient.BalanceListener() {
            @Override
            public void onSuccess(Object object) {
                // The cast holds because BalanceClient passes only the DataPlan response body to
                // onSuccess.
                DataPlan dataPlan = (DataPlan) object;
                view.showBalance(dataPlan);
            }

            @Override
            public void onError(String message) {
                view.showError(message);
            }
        });
    }
}
