package com.evdelia.udxp.datatracker.apis.utils;

import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.DataUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cache of the last loaded app list and its totals, and of the per-category
 * summaries built from it.
 */
public class AppUsageHolder {
    private static AppUsageHolder instance;

    private List<AppData> appDataList;
    private long docTotal;
    private long monthTotal;
    private final Map<String, DataUsage> summaries = new HashMap<>();
    private final List<String> selectedKeys = new ArrayList<>();

    public static synchronized AppUsageHolder getInstance() {
        if (instance == null) {
            instance = new AppUsageHolder();
        }
        return instance;
    }

    public void setData(List<AppData> appDataList, long docTotal, long monthTotal) {
        this.appDataList = appDataList;
        this.docTotal = docTotal;
        this.monthTotal = monthTotal;
    }

    public List<AppData> getAppDataList() {
        return appDataList;
    }

    /**
     * Sums the apps' usage by category: one DataUsage a category, its bytes in txBytes and its
     * number of apps in count. The categories become the selected keys.
     */
    public void buildSummaries(List<AppData> apps) {
        summaries.clear();
        selectedKeys.clear();
        if (apps == null) {
            return;
        }
        for (AppData app : apps) {
            String key = app.category != null ? app.category : "Other";
            DataUsage usage = summaries.get(key);
            if (usage == null) {
                usage = new DataUsage();
                usage.setName(key);
                summaries.put(key, usage);
                selectedKeys.add(key);
            }
            usage.setTxBytes(usage.getTxBytes() + app.totalUsage);
            usage.setCount(usage.getCount() + 1);
        }
    }

    public Map<String, DataUsage> getSummaries() {
        return summaries;
    }

    public List<String> getSelectedKeys() {
        return selectedKeys;
    }

    public List<DataUsage> getSummaryList() {
        return new ArrayList<>(summaries.values());
    }

    public void clearSelectedKeys() {
        selectedKeys.clear();
    }
}
