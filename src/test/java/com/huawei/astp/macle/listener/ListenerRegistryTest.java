/*
 * Registers a result listener and a back-press listener on the shared ListenerRegistry instance,
 * dispatches one activity result and reads isReady, then removes both. isReady reports false with
 * no back-press listener and true once one registered listener answers true. Removing both leaves
 * the singleton empty for other tests.
 */
package com.huawei.astp.macle.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The registry reaches its listeners under the names they implement. */
@RunWith(RobolectricTestRunner.class)
public class ListenerRegistryTest {
    @Test
    public void activityResultAndBackPressReachRegisteredListeners() {
        List<Integer> codes = new ArrayList<>();
        ResultListener result = r -> codes.add(r.getResultCode());
        BackPressListener back = () -> true;
        ListenerRegistry registry = ListenerRegistry.INSTANCE;
        // Checked before registering, so the test needs a registry that starts with no back-press
        // listener.
        assertFalse(registry.isReady());

        registry.addResultListener(result);
        registry.addReadyListener(back);
        registry.dispatchActivityResult(new ActivityResult(Activity.RESULT_OK, null));
        boolean handled = registry.isReady();
        registry.removeResultListener(result);
        registry.removeReadyListener(back);

        assertEquals(List.of(Activity.RESULT_OK), codes);
        assertTrue(handled);
    }
}
