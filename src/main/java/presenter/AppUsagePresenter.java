/*
 * Finds one package's usage record and shows it on an AppDataListener. When AppUsageHolder already
 * has a non-empty list, that list is searched synchronously. Otherwise an AppDataLoadTask loads
 * the list for typeIndex; its onStart shows progress and its onResult searches the result. The
 * loaded list is stored in the holder only when the holder exists, so later calls can use it.
 */
package presenter;

import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.utils.AppUsageHolder;

import contract.AppDataListener;
import contract.AppUsageLoader;

import tasks.AppDataLoadTask;

import java.util.List;

public class AppUsagePresenter implements AppUsageLoader {

    private final AppDataListener view;

    public AppUsagePresenter(AppDataListener view) {
        this.view = view;
    }

    @Override
    public void loadAppUsage(int typeIndex,String packageName) {

        AppDataLoadTask appDataLoadTask;
        // A null holder leaves nowhere to cache, so the second loader below only searches the
        // loaded list.
        if(AppUsageHolder.getInstance()!=null){
            // Use the cached list when it is already loaded
            if(AppUsageHolder.getInstance().getAppDataList()!=null && AppUsageHolder.getInstance().getAppDataList().size()>0){
                view.showProgress();
                for (AppData appData:AppUsageHolder.getInstance().getAppDataList()){
                    if(appData.packageName.equals(packageName)){
                        view.showAppData(appData,typeIndex);
                        view.hideProgress();
                        return;
                    }
                }
                // If the package is not in the cached list, nothing is shown and progress is
                // hidden.
                view.hideProgress();
                return;
            }else {
                 // Reached when the holder exists but its list is null or empty; the loaded list
                 // and totals are stored in the holder before searching.
                 appDataLoadTask = new AppDataLoadTask(new AppDataLoadTask.LoadListener() {
                    @Override
                    public void onStart() {
                        view.showProgress();
                    }

                    @Override
                    public void onResult(List<AppData> appDataList, long docTotal, long monthTotal) {
                        AppUsageHolder.getInstance().setData(appDataList, docTotal, monthTotal);
                        for (AppData appData : appDataList) {
                            if (appData.packageName.equals(packageName)) {
                                view.showAppData(appData,typeIndex);
                                view.hideProgress();
                                // Progress is hidden whether or not the package is found.
                                return;
                            }
                        }
                        view.hideProgress();
                    }
                });
            }
        }else {
             appDataLoadTask = new AppDataLoadTask(new AppDataLoadTask.LoadListener() {
                @Override
                public void onStart() {
                    view.showProgress();
                }

                @Override
                public void onResult(List<AppData> appDataList, long docTotal, long monthTotal) {
                    // Package names are compared with equals, so the match is exact and
                    // case-sensitive.
                    for (AppData appData : appDataList) {
                        if (appData.packageName.equals(packageName)) {
                            view.showAppData(appData,typeIndex);
                            view.hideProgress();
                            return;
                        }
                    }

                }
            });
        }

        // Only the two loading branches reach this line, so appDataLoadTask is always assigned
        // here; the cached branch has already returned.
        appDataLoadTask.startLoad(typeIndex);
    }
}
