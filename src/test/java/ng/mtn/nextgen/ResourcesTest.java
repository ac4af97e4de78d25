/*
 * Checks that one Robolectric context resolves both the app's own string and a layout and id from
 * the Material components library.
 */
package ng.mtn.nextgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource APK that aapt packages is the one Robolectric loads, with the libraries' resources beside the app's. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appAndLibraryResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("NextGen", context.getString(R.string.app_name));
        // The layout is inflated through AppTheme, so its theme attributes are looked up in the
        // app's theme.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        View view = LayoutInflater.from(themed)
                .inflate(com.google.android.material.R.layout.design_bottom_sheet_dialog, null);
        // Finding this id shows that the library's ids came through along with its layout.
        assertTrue(view.findViewById(com.google.android.material.R.id.design_bottom_sheet) != null);
    }
}
