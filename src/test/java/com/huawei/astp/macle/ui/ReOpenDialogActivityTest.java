/*
 * Opens the reopen dialog activity for a download failure of one app, carrying the intent that
 * first started it, and presses retry up to the SDK's configured maximum. Each retry must start
 * that same component and raise the stored retry count. Once the count reaches the maximum, the
 * dialog hides retry and shows the download-failure message. Pressing exit then sets the count
 * back to zero.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.manager.AppLaunchRetryManager;
import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The reopen dialog offers a retry of the same start until the retries run out; exit resets the count. */
public class ReOpenDialogActivityTest extends StandInSdkTest {
    @After
    public void tearDown() {
        // The retry count lives in a singleton, so it is cleared for this app id to keep the tests
        // independent.
        AppLaunchRetryManager.INSTANCE.clearRetryCount("demoApp");
    }

    private ReOpenDialogActivity open(Intent origin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReOpenDialogActivity.class)
                .putExtra("errorCode", CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_FAILED.getValue())
                .putExtra("appId", "demoApp").putExtra("originIntent", origin);
        return Robolectric.buildActivity(ReOpenDialogActivity.class, intent).setup().get();
    }

    @Test
    public void retryRestartsTheSameStartUntilRetriesRunOut() {
        Intent origin = new Intent(RuntimeEnvironment.getApplication(), SingleProcessBaseActivity.SingleProcessActivity0.class);
        // The loop bound is read from the SDK settings, so the test follows whatever limit is
        // configured.
        int max = SdkInstanceHolder.INSTANCE.getInstance().settings().getMaxRetryTimes();
        for (int i = 0; i < max; i++) {
            ReOpenDialogActivity dialog = open(origin);
            ShadowDialog.getLatestDialog().findViewById(R.id.macle_retry_btn).performClick();
            // getNextStartedActivity takes the intent the retry started, and its component must
            // equal the origin's.
            assertEquals(origin.getComponent(), shadowOf(dialog).getNextStartedActivity().getComponent());
        }
        assertEquals(max, AppLaunchRetryManager.INSTANCE.getRetryCount("demoApp"));

        // One more open after the maximum is the exhausted case.
        open(origin);
        Dialog last = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, last.findViewById(R.id.macle_retry_btn).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.macle_download_fail),
                ((TextView) last.findViewById(R.id.dialog_message)).getText().toString());
        last.findViewById(R.id.macle_exit_btn).performClick();
        assertEquals(0, AppLaunchRetryManager.INSTANCE.getRetryCount("demoApp"));
    }
}
