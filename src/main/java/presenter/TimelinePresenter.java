/*
 * Loads a page of timeline groups for a package on the thread pool and shows them on a
 * TimelineView. Progress is shown first and hidden once onPostExecute delivers the groups.
 */
package presenter;

import android.os.AsyncTask;

import contract.TimelineLoader;
import contract.TimelineView;

import tasks.TimelineLoadTask;

public class TimelinePresenter implements TimelineLoader  {

    private TimelineView view;

    public TimelinePresenter(TimelineView view) {

        this.view = view;
    }
    @Override
    public void loadTimeline(int page,String packageName) {
        view.showProgress();
        TimelineLoadTask task = new TimelineLoadTask(timeLineList->{
            view.showTimeline(timeLineList);
            view.hideProgress();
        },page);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageName);
    }
}
