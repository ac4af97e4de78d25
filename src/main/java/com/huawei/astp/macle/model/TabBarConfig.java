/*
 * Holds the tab bar's selected color and its list of tabs, both set once in the constructor.
 */
package com.huawei.astp.macle.model;

import java.util.List;

/**
 * The tab bar in app-config.json.
 */
public class TabBarConfig {
    private final String selectedColor;
    /**
     * Kept as given, not copied, so later changes to the caller's list show through getList.
     */
    private final List<TabItemConfig> list;

    public TabBarConfig(String selectedColor, List<TabItemConfig> list) {
        this.selectedColor = selectedColor;
        this.list = list;
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    public List<TabItemConfig> getList() {
        return list;
    }
}
