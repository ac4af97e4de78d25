package contract;

import com.evdelia.udxp.datatracker.apis.model.AppData;

/**
 * Receives one app's usage from AppUsagePresenter.
 */
public interface AppDataListener {
    void showProgress();

    void showAppData(AppData appData, int typeIndex);

    void hideProgress();
}
