/*
 * Requests one page of an app's timeline by package name.
 */
package contract;

public interface TimelineLoader {
    void loadTimeline(int page, String packageName);
}
