package contract;

import com.evdelia.udxp.datatracker.apis.model.UserInfo;

/**
 * What UsageRequest hands its requests to.
 */
public interface UsageContractView {
    void loadUsage(int typeIndex);

    void loadBalance(UserInfo userInfo);
}
