package usage;

import contract.AppUsageLoader;

/**
 * Builder-style request for one app's usage: set the package, then the page index, which loads.
 */
public class AppUsageRequest {
    private String packageName;
    private AppUsageLoader view;

    AppUsageRequest(AppUsageLoader view) {
        this.view = view;
    }

    public AppUsageRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public void setPageIndex(int page) {
        view.loadAppUsage(page, packageName);
    }
}
