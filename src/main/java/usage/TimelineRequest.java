/*
 * Collects a package name, then on setPageIndex asks the TimelineLoader to load that page, so
 * setPackageName must be called first.
 */
package usage;

import contract.TimelineLoader;

public class TimelineRequest {
    private String packageName;
    private TimelineLoader view;

    TimelineRequest(TimelineLoader view){
        this.view =view;
    }

    /**
     * Sets the package whose timeline is loaded.
     *
     * @param packageName Package Name.
     */
    public TimelineRequest setPackageName(String packageName){
        // Whitespace-only names are rejected; a null name fails on trim.
        if (packageName.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Package Name must not be empty."
            );
        }
        this.packageName = packageName;
        return this;
    }


    public void setPageIndex(int page){
        if(view == null)
            throw new IllegalStateException("Your view must implement TimelineContracts.View");
        view.loadTimeline(page,packageName);
    }
}
