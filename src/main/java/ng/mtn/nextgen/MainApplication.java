package ng.mtn.nextgen;

import android.app.Application;

import com.evdelia.udxp.datatracker.router.DataUsageConfiguration;
import com.huawei.astp.macle.sdk.v2.MacleAppConfigBuilder;
import com.huawei.astp.macle.sdk.v2.MacleClient;

import core.ContextProvider;
import ng.mtn.nextgen.demo.MacleEventHandlerExd;
import networkusage.AppUsageCollector;
import usage.UsageSettings;

/**
 * The app's start: configures the data tracker, creates its usage collector and initialises the
 * mini-program SDK.
 */
public class MainApplication extends Application {

    /** System property that points the balance calls elsewhere than R.string.balance_base_url. */
    public static final String BALANCE_BASE_URL = "balance.base.url";

    /** System properties that point the mini-program SDK elsewhere than R.string.macle_*. */
    public static final String MACLE_SERVER_HOST = "macle.server.host";
    public static final String MACLE_SERVER_PORT = "macle.server.port";
    public static final String MACLE_FWK_ADDRESS = "macle.fwk.address";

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
        MacleClient.init(this, MacleAppConfigBuilder.builder
                .withServerHost(System.getProperty(MACLE_SERVER_HOST, getString(R.string.macle_server_host)))
                .withServerPort(Integer.valueOf(System.getProperty(MACLE_SERVER_PORT, getString(R.string.macle_server_port))))
                .withFwkAddress(System.getProperty(MACLE_FWK_ADDRESS, getString(R.string.macle_fwk_address)))
                .withMacleEventHandler(MacleEventHandlerExd.class)
                .withLogReportSwitch(true)
                .build(), null);
    }
}
