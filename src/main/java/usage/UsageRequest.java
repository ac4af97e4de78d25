/*
 * Checks preconditions, then forwards usage or balance loads to the UsageContractView presenter.
 */
package usage;

import contract.UsageContractView;

import com.evdelia.udxp.datatracker.apis.model.UserInfo;

public class UsageRequest {
    private UsageContractView view;

    UsageRequest(UsageContractView view){
        this.view = view;
    }

    public void load(int typeIndex){
        if(view == null)
            throw new IllegalStateException("Your view must implement UsageContract.View");
        // Type index 5 needs the time range from UsageSettings, so the load is refused until
        // setTimeRange has been called.
        if(5 == typeIndex && UsageSettings.getInstance().getTimeRange()==null)
            throw new IllegalStateException("You must set Monitor.scan().setTimeRange(startTime,endTime)");
        view.loadUsage(typeIndex);
    }

    public void load(UserInfo userInfo){
        if(view == null)
            throw new IllegalStateException("Your view must implement UsageContract.View");

        view.loadBalance(userInfo);
    }
}
