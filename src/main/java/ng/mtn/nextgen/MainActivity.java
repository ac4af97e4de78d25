/*
 * The activity keeps two parallel lists. applets holds the info object for each row and adapter
 * holds its label, and add appends to both together so a row's position indexes either list.
 * Recent IDs become RsMiniAppInfo records built from the ID alone. Search results arrive as
 * RsMiniInfo and are appended on the UI thread. open picks the startApplet overload by the
 * object's runtime type and shows any failure message in the status view.
 */
package ng.mtn.nextgen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.astp.macle.model.CallbackInfo;
import com.huawei.astp.macle.model.MacleSearchAppletsRequest;
import com.huawei.astp.macle.model.RsMiniAppInfo;
import com.huawei.astp.macle.model.RsMiniInfo;
import com.huawei.astp.macle.model.SearchAppletResult;
import com.huawei.astp.macle.sdk.MacleCallback;
import com.huawei.astp.macle.sdk.v2.MacleClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher of the mini-app side: lists the mini apps the SDK knows (the recent ones on disk,
 * then the server's search) and opens the one tapped.
 */
public class MainActivity extends Activity {
    /**
     * Holds RsMiniInfo or RsMiniAppInfo objects, hence the Object type; open casts each one by
     * checking its type.
     */
    private final List<Object> applets = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.macle_launcher);
        status = findViewById(R.id.launcher_status);
        ListView list = findViewById(R.id.launcher_applets);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(applets.get(position)));
        for (String appId : MacleClient.getRecentApplets()) {
            // The ID fills both of the first two fields. The rest are fixed values, so these rows
            // carry only what the ID alone provides.
            add(appId, new RsMiniAppInfo(appId, appId, "", "", "", "ACTIVE", "", 5.0f, null, "", "", "", null, ""));
        }
        // The search answers asynchronously, so its results are appended after the recent entries
        // already listed.
        MacleClient.searchApplets(this, new MacleSearchAppletsRequest(null, 1, 10, Collections.emptyList()),
                new MacleCallback<SearchAppletResult>() {
                    @Override
                    public void onSuccess(SearchAppletResult result) {
                        // The callback is not assumed to run on the main thread, and the adapter
                        // and views must only be touched there.
                        runOnUiThread(() -> {
                            // A null data block or entry list adds nothing, leaving only the
                            // recent rows.
                            if (result.getData() != null && result.getData().getEntries() != null) {
                                for (RsMiniInfo info : result.getData().getEntries()) {
                                    add(info.getAppName(), info);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(SearchAppletResult result) {
                        runOnUiThread(() -> status.setText(result.getMessage()));
                    }
                });
    }

    private void add(String name, Object info) {
        applets.add(info);
        adapter.add(name);
    }

    private void open(Object info) {
        MacleCallback<CallbackInfo> callback = new MacleCallback<CallbackInfo>() {
            @Override
            public void onSuccess(CallbackInfo result) {
            }

            @Override
            public void onFail(CallbackInfo result) {
                runOnUiThread(() -> status.setText(result.getMessage()));
            }
        };
        // Anything that is not an RsMiniInfo is cast to RsMiniAppInfo. This holds because add is
        // only ever called with those two types.
        if (info instanceof RsMiniInfo) {
            MacleClient.startApplet(this, (RsMiniInfo) info, null, callback);
        } else {
            MacleClient.startApplet(this, (RsMiniAppInfo) info, null, callback);
        }
    }
}
