/*
 * Fetches the data-plan balance over HTTP and hands it to a listener. One client is cached and
 * rebuilt whenever the session id held in UsageSettings no longer matches the URL it was built
 * with. fetchBalance enqueues the BalanceApi call asynchronously and maps the Retrofit callback
 * onto BalanceListener's success and error methods.
 */
package network;

import com.evdelia.udxp.datatracker.apis.model.DataPlan;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import usage.UsageSettings;

public class BalanceClient {
    private static BalanceClient instance=null;
    private Retrofit retrofit = null;
    private String baseUrl;
    private BalanceApi api;

    private BalanceClient(){
        // The base URL is read when the client is built; getInstance builds a new client when the
        // session id changes.
        baseUrl = UsageSettings.getInstance().getSessionId();
        retrofit =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

        api = retrofit.create(BalanceApi.class);
    }

    public static BalanceClient getInstance() {
        // Example: a client built with session id A, after settings change to B, fails the equals
        // check on the next call, so a fresh client is built against B.
        if(null == instance
                || !instance.baseUrl.equals(UsageSettings.getInstance().getSessionId())) {
            instance=new BalanceClient();
        }
        return instance;
    }

    public void fetchBalance(BalanceListener listener){
        // enqueue returns at once; the callback later runs on Retrofit's callback executor, which
        // is the main thread on Android.
        api.getBalance().enqueue(new Callback<DataPlan>() {
            @Override
            public void onResponse(Call<DataPlan> call, Response<DataPlan> response) {
                if(listener!=null) {
                    // Retrofit leaves body null for non-2xx responses, so those are reported
                    // through onError with the HTTP status message.
                    if (response.body() != null) {
                        listener.onSuccess(response.body());
                    } else {
                        listener.onError(response.message());
                    }
                }else {
                    throw new IllegalStateException("NetworkListener must not be null");
                }
            }

            @Override
            public void onFailure(Call<DataPlan> call, Throwable t) {
                if(listener!=null) {
                    listener.onError(t.getMessage());
                } else {
                    throw new IllegalStateException("NetworkListener must not be null");
                }
            }
        });
    }

    public interface BalanceListener {
        void onSuccess(Object object);
        void onError(String message);
    }
}
