/*
 * Callbacks for a usage screen: progress shown and hidden, the app list with two totals and a page
 * index, a list of DataUsage summaries, the plan balance and an error message.
 */
package contract;

import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.DataPlan;
import com.evdelia.udxp.datatracker.apis.model.DataUsage;

import java.util.List;

/**
 * The dashboard as UsagePresenter sees it.
 */
public interface AppListView {
    void showProgress();

    void showAppList(List<AppData> apps, long docTotal, long monthTotal, int pageIndex);

    void showSummaries(List<DataUsage> summaries);

    void hideProgress();

    void showBalance(DataPlan dataPlan);

    void showError(String message);
}
