package com.huawei.astp.macle.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The screen a mini app runs in.
 */
public interface MacleGui {
    Activity getHostActivity();

    FrameLayout getFrameLayout();
}
