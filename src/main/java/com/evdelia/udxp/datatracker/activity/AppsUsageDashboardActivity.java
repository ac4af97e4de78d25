/*
 * Shows how much data each app used over a chosen period, with a total in the header. onCreate
 * applies the theme and starts a plan request when monitoring is on; init then wires the views and
 * handlers, and showSelectionDialog makes loading wait for usage access and, below Android Q,
 * READ_PHONE_STATE, and may ask the user to pick a SIM. loadUsage either shows an error line or
 * issues a request for a page index, and the AppListView callbacks then fill the list and the
 * header. The period labels, page index, subscriber id and time range are kept in the
 * UsageSettings singleton, so a swipe refresh can reload the same page.
 */
package com.evdelia.udxp.datatracker.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.usage.list.AppUsageAdapter;
import app.usage.list.CategoryAdapter;

import contract.AppListView;

import com.evdelia.udxp.datatracker.R;
import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.DataPlan;
import com.evdelia.udxp.datatracker.apis.model.DataUsage;
import com.evdelia.udxp.datatracker.apis.model.SimInfo;
import com.evdelia.udxp.datatracker.apis.utils.UsageUtils;
import com.evdelia.udxp.datatracker.router.DataUsageConfiguration;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.datepicker.MaterialDatePicker;

import usage.UsageSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dashboard of per-app data usage for a chosen period. Startup runs onCreate, then init, then
 * showSelectionDialog, which either asks for permissions, asks for a SIM, or loads page 0. Header
 * figures come from showBalance when monitoring is on, and from showAppList otherwise.
 */
public class AppsUsageDashboardActivity extends AppCompatActivity implements AppListView, AdapterView.OnItemSelectedListener, PermissionBottomSheet.OptionListener, SimSelectionBottomSheet.SimSelectedListener {

    private TextView dataValueView;
    private ShimmerFrameLayout shimmerLayout;
    private AppUsageAdapter usageAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Set when READ_PHONE_STATE was denied and no rationale should be shown; it makes the RPS
     * option open the app settings instead of asking again, and it is passed to the permission
     * sheet.
     */
    private boolean permanentlyDenied = false;
    private TextView simLabelView;
    /**
     * Maps each SIM label built in setupSimSelection to its details; stays null until more than
     * one active subscription is found.
     */
    private HashMap<String, SimInfo> simInfoMap;
    private TextView errorStatusView;
    private SwipeRefreshLayout swipeRefresh;
    private Chip dateChip;
    /**
     * True while the date range picker is shown; it stops a second picker from opening and makes
     * the app list take touches away from its rows.
     */
    private boolean datePickerOpen = false;
    /**
     * Style for the period popup menu; init switches it to the dark style under the dark theme.
     */
    private int popupMenuStyle = R.style.popupMenuStyleLight;
    private TextView dataUnitView;

    /**
     * method to load app usage for the respective type
     **/
    private void loadUsage(int type) {
        // When logging is on, the channel is not WIFI, and the package filter or region is empty
        // or they differ, no request is made. The error line is shown instead. Any spinning
        // refresh is stopped here, since no showAppList will arrive to stop it.
        if (UsageSettings.getInstance().isLoggingEnabled() && UsageSettings.getInstance().getChannelName() != DataUsageConfiguration.CHANNEL_NAME.WIFI && (TextUtils.isEmpty(UsageSettings.getInstance().getPackageFilter()) || TextUtils.isEmpty(UsageSettings.getInstance().getRegion()) || !UsageSettings.getInstance().getPackageFilter().equals(UsageSettings.getInstance().getRegion()))) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            // With monitoring off, the header would otherwise keep the shimmer, so loading stops
            // and the header shows zero, split by formatSizeParts into a value and a unit.
            if (!UsageSettings.getInstance().isMonitoring()) {
                setLoading(false);
                String[] dataUsage = UsageUtils.formatSizeParts(0L);
                dataValueView.setText(dataUsage[0]);
                dataUnitView.setText(dataUsage[1]);
            }
            errorStatusView.setVisibility(View.VISIBLE);
            // The error line shows the device id when one is set; otherwise it keeps whatever text
            // it already holds.
            if (!TextUtils.isEmpty(UsageSettings.getInstance().getDeviceId())) {
                errorStatusView.setText(UsageSettings.getInstance().getDeviceId());
            }
        } else {
            errorStatusView.setVisibility(View.GONE);
            // Passes this activity, which implements AppListView, to the request and loads the
            // given page index.
            UsageSettings.getInstance().newUsageRequest(this)
                    .load(type);
        }
    }

    /**
     * method to show usage information
     **/
    private void showUsage(int type, String userId, String accessToken) {
        // The load starts before the labels change; both labels are then saved to UsageSettings so
        // a swipe refresh can restore them along with the page index.
        loadUsage(type);
        TextView usageTextView = findViewById(R.id.txtUsage);

        // The userId parameter holds the usage label text and accessToken holds the period text
        // shown on the chip.
        usageTextView.setText(userId);
        dateChip.setText(accessToken);
        UsageSettings.getInstance().setPageIndex(type);
        UsageSettings.getInstance().setUserId(userId);
        UsageSettings.getInstance().setAccessToken(accessToken);
    }

    /**
     * method to set loading indicator
     **/
    private void setLoading(boolean show) {

        // While loading, the value and unit text are made transparent so only the shimmer shows;
        // hiding the shimmer restores the theme colours.
        if (show) {
            shimmerLayout.setBackgroundColor(Color.parseColor("#37000000"));
            shimmerLayout.startShimmer();
            dataValueView.setTextColor(Color.TRANSPARENT);
            dataUnitView.setTextColor(Color.TRANSPARENT);
        } else {
            shimmerLayout.setBackgroundColor(Color.TRANSPARENT);
            shimmerLayout.stopShimmer();
            shimmerLayout.hideShimmer();
            if (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK) {
                dataValueView.setTextColor(getColor(R.color.datavalue_color_dark));
                dataUnitView.setTextColor(getColor(R.color.dataunit_color_dark));
            } else {
                dataValueView.setTextColor(getColor(R.color.datavalue_color_light));
                dataUnitView.setTextColor(getColor(R.color.dataunit_color_light));
            }

        }
    }

    /**
     * method to setup Mobile Data Sim selection
     **/
    private boolean setupSimSelection() {
        // SIM selection runs only below Android Q (API 29); from Q on, the subscriber id is
        // cleared to null.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Listing subscriptions needs API 24 or higher; below that, or with one SIM or none,
            // the default subscriber id is used.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                SubscriptionManager manager = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = manager.getActiveSubscriptionInfoList();
                // The method returns true only when more than one subscription is active, so the
                // caller shows the SIM picker; for example, subscriptions named A and B give the
                // labels "SIM1 : A" and "SIM2 : B".
                if (subscriptionInfoList != null && subscriptionInfoList.size() > 1) {
                    List<String> packages = new ArrayList<>();
                    simInfoMap = new HashMap<>();
                    for (int i = 0; i < subscriptionInfoList.size(); i++) {
                        String label = "SIM" + (i + 1) + " : " + subscriptionInfoList.get(i).getDisplayName();
                        packages.add(label);
                        SimInfo simInfo = new SimInfo();
                        simInfo.setLabel(label);
                        simInfo.setCarrierName(subscriptionInfoList.get(i).getCarrierName().toString());
                        simInfo.setNumber(subscriptionInfoList.get(i).getNumber());
                        // Each SIM gets its own TelephonyManager so that the subscriber id and
                        // operator name belong to that subscription.
                        TelephonyManager mTelephonyManager = telephonyManager.createForSubscriptionId(subscriptionInfoList.get(i).getSubscriptionId());
                        String uid = mTelephonyManager.getSubscriberId();
                        simInfo.setSubscriberId(uid);
                        simInfo.setOperatorName(mTelephonyManager.getNetworkOperatorName());
                        simInfoMap.put(label, simInfo);
                    }
                    // The labels are stored in UsageSettings, and the same labels are the keys of
                    // simInfoMap that onSimSelected looks up.
                    UsageSettings.getInstance().setPackageNames(packages);
                    return true;
                }
            }
            // Reached below Q when no picker is needed; it stores the default SIM's subscriber id.
            UsageSettings.getInstance().setSubscriberId(telephonyManager.getSubscriberId());
        } else {
            UsageSettings.getInstance().setSubscriberId(null);
        }
        return false;
    }

    /**
     * method to show the permission or SIM selection dialog, or load usage directly
     **/
    private void showSelectionDialog() {
        BottomSheetDialogFragment dialog;
        // Usage access is always needed; READ_PHONE_STATE is checked only below Q, where the
        // subscriber id is read.
        boolean isPermissionGranted = UsageSettings.hasUsageAccess() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);//HasUsageAccess
        if (isPermissionGranted) {
            // On the WIFI channel no SIM applies, so the label is hidden and today's page (index
            // 0) loads at once.
            if (UsageSettings.getInstance().getChannelName() == DataUsageConfiguration.CHANNEL_NAME.WIFI) {
                simLabelView.setVisibility(View.GONE);
                loadUsage(0);
                UsageSettings.getInstance().setPageIndex(0);
                return;
            }
            // With logging on, the picker is skipped and the default SIM's subscriber id is saved
            // before loading.
            if (UsageSettings.getInstance().isLoggingEnabled()) {
                simLabelView.setVisibility(View.GONE);
                saveSubscriberId();
                loadUsage(0);
                UsageSettings.getInstance().setPageIndex(0);
                return;
            }
            if (setupSimSelection()) {
                dialog = SimSelectionBottomSheet.newInstance();
                dialog.show(getSupportFragmentManager(), SimSelectionBottomSheet.class.getName());
            } else {
                simLabelView.setVisibility(View.GONE);
                loadUsage(0);
                UsageSettings.getInstance().setPageIndex(0);
            }
        } else {
            dialog = PermissionBottomSheet.newInstance();
            // The sheet cannot be cancelled, so the user must pick an option; the RPS flag tells
            // it whether the permission was denied for good.
            dialog.setCancelable(false);
            Bundle args = new Bundle();
            args.putBoolean("RPS", permanentlyDenied);
            dialog.setArguments(args);

            dialog.show(getSupportFragmentManager(), PermissionBottomSheet.class.getName());
        }
    }

    /**
     * method to save subscriber id
     **/
    @SuppressLint("HardwareIds")
    private void saveSubscriberId() {
        // Reads the default subscriber id only on API 23 through 28; on other versions the stored
        // id is left as it is.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            UsageSettings.getInstance().setSubscriberId(telephonyManager.getSubscriberId());
        }
    }

    /**
     * method to initialize the variables
     **/
    private void init() {
        findViewById(R.id.backId).setOnClickListener(v -> {
            finish();
        });
        dateChip = findViewById(R.id.datePicker);
        // The dimension is given in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a second
        // time.
        dateChip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.xtra_small_text_size));
        dateChip.setText(R.string.today);
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.roboto_regular);
        dateChip.setTypeface(typeface);
        TextView usageTextView = findViewById(R.id.txtUsage);
        usageTextView.setText(R.string.today_s_usage);
        // These defaults match today's page, so a refresh before any menu choice restores the
        // labels for today.
        UsageSettings.getInstance().setUserId(getString(R.string.today_s_usage));
        UsageSettings.getInstance().setAccessToken(getString(R.string.today));

        simLabelView = findViewById(R.id.label_sim);
        shimmerLayout = findViewById(R.id.datavalue_container);
        dataValueView = findViewById(R.id.data_value);
        dataUnitView = findViewById(R.id.data_unit);
        errorStatusView = findViewById(R.id.display_error_status);

        RecyclerView usageRecyclerView = findViewById(R.id.recycler);
        DividerItemDecoration itemDecor = new DividerItemDecoration(usageRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(getDrawable(R.drawable.divider_layer));
        // The dark theme recolours the layout by hand and switches the popup style and the divider
        // tint.
        if (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK) {
            findViewById(R.id.parent_layout).setBackgroundColor(getColor(R.color.parent_layout_color_dark));
            ((CardView) findViewById(R.id.toolbar)).setCardBackgroundColor(getColor(R.color.toolbar_color_dark));
            ((ImageView) findViewById(R.id.backId)).setImageTintList(ColorStateList.valueOf(getColor(R.color.backId_color_dark)));
            ((TextView) findViewById(R.id.title)).setTextColor(getColor(R.color.title_color_dark));
            ((TextView) findViewById(R.id.txtUsage)).setTextColor(getColor(R.color.txtUsage_color_dark));
            dateChip.setChipBackgroundColor(ColorStateList.valueOf(getColor(R.color.chip_bgcolor_dark)));
            dateChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.chip_icon_color_dark)));
            dateChip.setCloseIconTint(ColorStateList.valueOf(getColor(R.color.chip_close_icon_color_dark)));
            dateChip.setTextColor(ColorStateList.valueOf(getColor(R.color.chip_text_color_dark)));
            ((CardView) findViewById(R.id.dashboard)).setCardBackgroundColor(getColor(R.color.dashboard_bgcolor_dark));
            ((ImageView) findViewById(R.id.ivDataIcon)).setImageResource(R.drawable.data_dark);
            popupMenuStyle = R.style.popupMenuStyleDark;
            findViewById(R.id.divider).setBackgroundColor(getColor(R.color.divider_color_dark));
            itemDecor.getDrawable().setTintList(ColorStateList.valueOf(getColor(R.color.divider_color_dark)));
        }
        // The header shimmers from the start until showBalance, showAppList, showError or the
        // no-request branch of loadUsage stops it.
        setLoading(true);
        swipeRefresh = findViewById(R.id.swiperefresh);
        // Pull to refresh works only when isSummarized is true; otherwise the layout is disabled.
        if (UsageSettings.getInstance().isSummarized()) {
            swipeRefresh.setEnabled(true);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(true);
                    }
                    // showError hides the unit view, so a retry makes it visible again.
                    dataUnitView.setVisibility(View.VISIBLE);
                    setLoading(true);
                    // The refresh reloads the page that was last chosen and restores its labels;
                    // with monitoring on, it also asks for the plan balance again.
                    int pageIndex = UsageSettings.getInstance().getPageIndex();
                    loadUsage(pageIndex);
                    TextView usageTextView = findViewById(R.id.txtUsage);
                    usageTextView.setText(UsageSettings.getInstance().getUserId());
                    dateChip.setText(UsageSettings.getInstance().getAccessToken());
                    if (UsageSettings.getInstance().isMonitoring()) {
                        UsageSettings.getInstance().newUsageRequest(AppsUsageDashboardActivity.this)
                                .load(UsageSettings.getInstance().getUserInfo());
                    }

                }
            });
        } else {
            swipeRefresh.setEnabled(false);
        }
        dateChip.setOnClickListener(v -> {
            //creating a popup menu
            Context contextThemeWrapper = new ContextThemeWrapper(this, popupMenuStyle);
            final PopupMenu dateMenu = new PopupMenu(contextThemeWrapper, dateChip);
            //inflating menu from xml resource
            dateMenu.getMenuInflater().inflate(R.menu.popup_menu, dateMenu.getMenu());
            //adding click listener
            dateMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Menu items are told apart by their alphabetic shortcut from the menu
                    // resource; the pages are 0 for today, 1 for yesterday, 2 for last week, 3 for
                    // last month and 5 for a custom range.
                    switch (item.getAlphabeticShortcut()) {
                        case 't':
                            showUsage(0, getString(R.string.today_s_usage), getString(R.string.today));
                            UsageSettings.getInstance().setPageIndex(0);
                            break;
                        case 'y':
                            showUsage(1, getString(R.string.yesterday_usage), getString(R.string.yesterday));
                            UsageSettings.getInstance().setPageIndex(1);
                            break;
                        case 'w':
                            showUsage(2, getString(R.string.week_usage), getString(R.string.last_week));
                            UsageSettings.getInstance().setPageIndex(2);
                            break;
                        case 'm':
                            showUsage(3, getString(R.string.moth_usage), getString(R.string.last_month));
                            UsageSettings.getInstance().setPageIndex(3);
                            break;
                        case 'd':
                            // The flag stops a second picker from opening on a repeated tap; both
                            // picker callbacks reset it.
                            if (!datePickerOpen) {
                                DatePickerHelper.showDateRangePicker(AppsUsageDashboardActivity.this, DatePickerHelper.DIALOG_THEME, new DatePickerHelper.DateRangeListener() {
                                    @Override
                                    public void onRangeSelected(long startUtc, long endUtc) {
                                        // The picker reports whole days at UTC midnight, so an end
                                        // equal to today's midnight is moved to the current time,
                                        // so the range covers today up to now.
                                        if (endUtc == MaterialDatePicker.todayInUtcMilliseconds()) {
                                            endUtc = System.currentTimeMillis();
                                        }
                                        // The range is stored before showUsage runs, so the load
                                        // for page 5 can use it.
                                        UsageSettings.getInstance().setTimeRange(new long[]{startUtc, endUtc});
                                        UsageSettings.getInstance().setPageIndex(5);
                                        showUsage(5, getString(R.string.range_usage), UsageUtils.formatDateRange(startUtc, endUtc));
                                        datePickerOpen = false;
                                    }

                                    @Override
                                    public void onRangeCancelled(String reason) {
                                        datePickerOpen = false;
                                    }
                                }, "DatePicker");
                                // Set after the picker call returns, while the picker is still
                                // open.
                                datePickerOpen = true;
                            }
                            break;
                    }
                    return true;
                }
            });
            dateMenu.show();
        });

        dateChip.setVisibility(View.VISIBLE);

        usageAdapter = new AppUsageAdapter(this);
        usageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        usageRecyclerView.addItemDecoration(itemDecor);
        usageRecyclerView.setAdapter(usageAdapter);
        // The category strip and its adapter exist only in debug mode; categoryAdapter stays null
        // otherwise.
        if (UsageSettings.getInstance().isDebugMode()) {
            RecyclerView categoryRecyclerView = findViewById(R.id.rvCategory);
            findViewById(R.id.category_divider).setVisibility(View.VISIBLE);
            categoryRecyclerView.setVisibility(View.VISIBLE);
            categoryAdapter = new CategoryAdapter();
            LinearLayoutManager categoryListLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            categoryRecyclerView.setLayoutManager(categoryListLayoutManager);
            categoryRecyclerView.setAdapter(categoryAdapter);
        }
        usageRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Returning true while the picker is open takes touches away from the list rows.
                return datePickerOpen;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void showBalance(DataPlan dataPlan) {
        // Stops the shimmer and shows the plan amount, split into a value and a unit.
        setLoading(false);
        // When monitoring, showAppList leaves the header alone, so the plan amount shown here
        // stays.
        dataValueView.setText(dataPlan.getAmountValue());
        dataUnitView.setText(dataPlan.getAmountUnit());
    }

    @Override
    public void showError(String string) {
        // Shows the failure text and hides the unit; a swipe refresh makes the unit visible again.
        setLoading(false);
        dataValueView.setText(getString(R.string.data_balance_fetch_failed));
        dataUnitView.setVisibility(View.GONE);
    }

    @Override
    public void showSummaries(List<DataUsage> apps) {
        categoryAdapter.setCategories(apps);
    }

    @Override
    public void showAppList(List<AppData> apps, long wifiUsage, long cellularUsage, int pageIndex) {
        // Ends a pull to refresh that is still spinning, then fills the list; the header shows the
        // formatted wifiUsage only when monitoring is off.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        usageAdapter.setAppList(apps);
        if (!UsageSettings.getInstance().isMonitoring()) {
            setLoading(false);
            String[] dataUsage = UsageUtils.formatSizeParts(wifiUsage);
            dataValueView.setText(dataUsage[0]);
            dataUnitView.setText(dataUsage[1]);
        }

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onSimSelected(String packageName) {

        simLabelView.setVisibility(View.VISIBLE);
        simLabelView.setText(packageName);
        // The label from the sheet is the key into simInfoMap; if the map is null or empty, the
        // stored subscriber id stays unchanged and today's page loads.
        if ((simInfoMap != null) && (simInfoMap.size() > 0)) {
            SimInfo simInfo = simInfoMap.get(packageName);
            UsageSettings.getInstance().setSubscriberId(simInfo.getSubscriberId());
        }
        loadUsage(0);
        UsageSettings.getInstance().setPageIndex(0);
    }

    @Override
    public void onOptionSelected(String which) {
        // "UA" opens the usage access settings; "RPS" asks for READ_PHONE_STATE or, after a
        // permanent denial, opens this package's details page in the system settings, since the
        // system will no longer show the request.
        switch (which) {
            case "UA":
                UsageSettings.getInstance().openUsageSettings(this);
                break;
            case "RPS":
                if (!permanentlyDenied) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);

                } else {
                    // send user to the device settings
                    Intent myAppSettings = new Intent();
                    myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    myAppSettings.setData(Uri.fromParts("package", UsageSettings.getInstance().getPackageName(), null));
                    startActivityForResult(myAppSettings, 1010);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1111 and 1010 are handled the same way: a result code of 0 re-runs the
        // permission and SIM check.
        if (requestCode == 1111) {
            if (resultCode == 0) {
                showSelectionDialog();
            }
        }
        if (requestCode == 1010) {
            if (resultCode == 0) {
                showSelectionDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with the dark styles.
        if (UsageSettings.getInstance().getTheme() == DataUsageConfiguration.THEME.THEME_DARK) {
            setTheme(R.style.Theme_DARK);
        }
        setContentView(R.layout.activity_appusage_dashboard);
        if (!TextUtils.isEmpty(UsageSettings.getInstance().getAppKey())) {
            TextView usageTextView = findViewById(R.id.title);
            usageTextView.setText(UsageSettings.getInstance().getAppKey());
        }
        // With monitoring on, the plan balance is requested before the views are set up.
        if (UsageSettings.getInstance().isMonitoring()) {
            UsageSettings.getInstance().newUsageRequest(this)
                    .load(UsageSettings.getInstance().getUserInfo());
        }

        // init must run before showSelectionDialog, which uses simLabelView and the header views
        // that init finds.
        init();
        showSelectionDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a non-empty result for request code 1010 is handled here; anything else goes to the
        // superclass.
        if (grantResults.length > 0 && requestCode == 1010) {
            boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!permissionGranted) {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
                // If a denial comes without a rationale, the user chose not to be asked again, so
                // later taps on RPS go to the app settings.
                permanentlyDenied = !showRationale;
            }
            // Posting runs the check on a later pass of this thread's looper, after this callback
            // has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showSelectionDialog();
                }
            });
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
