package com.huawei.astp.macle.engine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.astp.macle.sdk.MacleGui;

/** A plain host screen for the engine in tests: an activity whose content is the page frame. */
public class EngineHostActivity extends Activity implements MacleGui {
    private FrameLayout frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        setContentView(frame);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public FrameLayout getFrameLayout() {
        return frame;
    }
}
