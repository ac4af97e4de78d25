package contract;

import com.evdelia.udxp.datatracker.apis.model.TimeLine;

import java.util.List;

/**
 * Receives an app's session timeline, in rows of three, from TimelinePresenter.
 */
public interface TimelineView {
    void showProgress();

    void showTimeline(List<List<TimeLine>> timelines);

    void hideProgress();
}
