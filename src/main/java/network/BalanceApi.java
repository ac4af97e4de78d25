/*
 * Declares the Retrofit GET for the balance JSON, which the client's Gson converter parses into a
 * DataPlan.
 */
package network;

import com.evdelia.udxp.datatracker.apis.model.DataPlan;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface BalanceApi {
    @GET("/webaxn/balance.json")
    @Headers("Content-Type: application/json")
    Call<DataPlan> getBalance();
}
