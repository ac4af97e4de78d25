package com.huawei.astp.macle.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.astp.macle.sdk.MacleEnv;
import com.huawei.astp.macle.sdk.MacleGui;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;

import org.json.JSONObject;

/** A plain host screen for the APIs and what they answer. */
public class ApiHost extends AppCompatActivity implements MacleGui, MacleNativeApiContext {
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
    }

    @Override public Activity getHostActivity() { return this; }
    @Override public FrameLayout getFrameLayout() { return frame; }
    @Override public MacleGui getMacleGui() { return this; }
    @Override public String getAppId() { return ""; }
    @Override public MacleEnv getEnv() { return null; }
}
