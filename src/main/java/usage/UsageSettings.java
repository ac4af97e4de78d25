/*
 * Holds process-wide configuration in a lazily created singleton and builds request objects wired
 * to presenters. Other code reads its state directly: BalanceClient uses the session id as its
 * base URL, AppDataLoadTask the channel, UsagePresenter the debug flag and UsageRequest the time
 * range. Most members are plain accessors, so a value set here takes effect on the next load that
 * reads it.
 */
package usage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import contract.AppDataListener;
import contract.AppListView;
import contract.TimelineView;

import com.evdelia.udxp.datatracker.apis.model.UserInfo;
import com.evdelia.udxp.datatracker.router.DataUsageConfiguration;

import core.ContextProvider;

import java.util.List;

import presenter.AppUsagePresenter;
import presenter.TimelinePresenter;
import presenter.UsagePresenter;

public class UsageSettings {
    private static UsageSettings instance=null;
    private String appName;

    /**
     * Chooses which per-app usage AppDataLoadTask adds to docTotal: mobile for CELLULAR, wifi for
     * WIFI, total for SUMMARIZED.
     */
    private DataUsageConfiguration.CHANNEL_NAME channelName;
    private DataUsageConfiguration.THEME theme;
    private List<String> packageNames;
    /**
     * Written by both setMonitoring and setMonitoringFlag, and read by both isMonitoring and
     * isMonitoringEnabled.
     */
    private boolean monitoring;
    /**
     * BalanceClient uses this as its Retrofit base URL; changing it makes the next
     * BalanceClient.getInstance build a new client.
     */
    private String sessionId = "";
    /**
     * Must be set before a load with type index 5, which UsageRequest rejects otherwise.
     */
    private long[] timeRange;
    private boolean loggingEnabled;
    private String packageName;
    private String appKey;
    private String subscriberId;
    private String accessToken;
    /**
     * When true, UsagePresenter also builds and shows sorted transmit-byte summaries after each
     * usage load.
     */
    private boolean debugMode;
    private String deviceId;
    private UserInfo userInfo;
    private String region;
    private int pageIndex = 0;
    private boolean summarized;
    private String userId;
    private String packageFilter;

    private UsageSettings(){}

    public static boolean hasUsageAccess(){
        return ContextProvider.hasUsageAccess();
    }

    public static UsageSettings getInstance() {
        if(null == instance) {
            // The lock is taken only while no instance exists, and the second check stops two
            // threads that both saw null from each creating one.
            synchronized (UsageSettings.class) {
                if(null == instance){
                    instance=new UsageSettings();
                }
            }
        }
        return instance;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPackageFromActivity(Activity activity){
            // Uses the application's package name taken from the activity's ApplicationInfo.
            this.setPackageName(activity.getApplicationInfo().packageName);
    }


    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void openUsageSettings(Context context){
        // The context must be an Activity, because the cast throws otherwise. The settings screen
        // is started for a result, which returns to that activity's onActivityResult with request
        // code 1111.
        Activity activity = (Activity) context;
        activity.startActivityForResult(new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS),1111);
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setChannelName(DataUsageConfiguration.CHANNEL_NAME channelName) {
        this.channelName = channelName;
    }

    public void clearFlag(boolean clear) {

    }

    public void setTheme(DataUsageConfiguration.THEME theme) {
        this.theme = theme;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageNames(List<String> packageNames) {
        this.packageNames = packageNames;
    }

    /**
     * flag to enable and disable data usage monitoring feature.
     *
     * @param monitoring  indicate the flag to enable and disable data usage monitoring feature.
     */
    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    /**
     * UsageRequest only checks that this is non-null; the array's contents are not examined here.
     */
    public void setTimeRange(long[] timeRange) {
        this.timeRange = timeRange;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getRegion() {
        return region;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSummarized(boolean summarized) {
        this.summarized = summarized;
    }

    public String getVersion() {
        return "8.0.0";
    }

    public void setPackageFilter(String packageFilter) {
        this.packageFilter = packageFilter;
    }

    /**
     * Sets the monitoring flag.
     * <p>This flag indicate to enable and disable data usage monitoring feature.
     */
    public void setMonitoringFlag(boolean monitoring){
        this.monitoring = monitoring;

    }

    public DataUsageConfiguration.CHANNEL_NAME getChannelName() {
        return channelName;
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    public boolean isMonitoringEnabled() {
        return monitoring;
    }

    public long[] getTimeRange() {
        return timeRange;
    }

    public DataUsageConfiguration.THEME getTheme() {
        return theme;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Sets the user id.
     *
     * @param userId  indicate the user id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSummarized() {
        return summarized;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getPackageFilter() {
        return packageFilter;
    }

    /**
     * Each factory call makes a new presenter bound to the given view, so requests do not share
     * presenters.
     */
    public UsageRequest newUsageRequest(AppListView view){
        return new UsageRequest(new UsagePresenter(view));
    }

    public TimelineRequest newTimelineRequest(TimelineView view){
        return new TimelineRequest(new TimelinePresenter(view));
    }


    /**
     * Wraps an AppUsagePresenter, which looks up one package's record and reuses AppUsageHolder's
     * cached list when one is present.
     */
    public AppUsageRequest newPackageRequest(AppDataListener v){
        return new AppUsageRequest(new AppUsagePresenter(v));
    }


}
