/*
 * Requests one app's usage by type index and package name.
 */
package contract;

public interface AppUsageLoader {
    void loadAppUsage(int typeIndex, String packageName);
}
