package ng.mtn.nextgen;

import android.app.Application;

import com.evdelia.udxp.datatracker.router.DataUsageConfiguration;

import core.ContextProvider;
import networkusage.AppUsageCollector;
import usage.UsageSettings;

/**
 * The app's start: configures the data tracker and creates its usage collector.
 */
public class MainApplication extends Application {

    /** System property that points the balance calls elsewhere than R.string.balance_base_url. */
    public static final String BALANCE_BASE_URL = "balance.base.url";

    @Override
    public void onCreate() {
        super.onCreate();
        ContextProvider.setContext(this);
        UsageSettings settings = UsageSettings.getInstance();
        settings.setAppName(getString(R.string.app_name));
        settings.setPackageName(getPackageName());
        settings.setChannelName(DataUsageConfiguration.CHANNEL_NAME.SUMMARIZED);
        settings.setTheme(DataUsageConfiguration.THEME.THEME_LIGHT);
        // BalanceClient takes the balance server's base URL from the session id.
        settings.setSessionId(System.getProperty(BALANCE_BASE_URL, getString(R.string.balance_base_url)));
        settings.setMonitoring(true);
        AppUsageCollector.createInstance();
    }
}
