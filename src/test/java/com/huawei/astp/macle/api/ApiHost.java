package com.huawei.astp.macle.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.astp.macle.sdk.MacleGui;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler;
import com.huawei.astp.macle.sdkimpl.MacleSettingsImpl;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;

import org.json.JSONObject;

/** A plain screen that hosts the APIs; calls go through ApiManager as the engine's bridge sends them. */
public class ApiHost extends AppCompatActivity implements MacleGui {
    static final ApiManager APIS = new ApiManager();
    FrameLayout frame;
    JSONObject success;
    JSONObject fail;
    final MacleJsCallback callback = new MacleJsCallback() {
        @Override public void success(JSONObject out) { success = out; }
        @Override public void fail(JSONObject out) { fail = out; }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        setContentView(frame);
        if (!SdkInstanceHolder.INSTANCE.isInitialized()) {
            SdkInstanceHolder.INSTANCE.init(getApplicationContext(), new DefaultMacleEventHandler(), new MacleSettingsImpl());
        }
    }

    /** The answer of one call: its success output, else its fail output. */
    JSONObject call(String command, String params) {
        success = null;
        fail = null;
        APIS.dispatch(this, command, params, callback);
        return success != null ? success : fail;
    }

    /** Robolectric's activity context is not tied to a display; the window manager's is the same one. */
    @Override public Display getDisplay() { return getWindowManager().getDefaultDisplay(); }

    @Override public Activity getHostActivity() { return this; }
    @Override public FrameLayout getFrameLayout() { return frame; }
}
