/*
 * Builds the action sheet in a bare Robolectric activity with a red colour string and two items.
 * Its listener records the picked position and item, or a cancel. Each test drives one way out (an
 * item tap, the cancel button after an ignored back press, or the menu key). It then checks which
 * callback fired and that the sheet is no longer showing.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.astp.macle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The action sheet lists its items in the given colour, reports the tapped one or the cancel, and ignores back. */
@RunWith(RobolectricTestRunner.class)
public class MaActionSheetTest {
    private MaActionSheet sheet;
    private String selected;
    /**
     * The values -1 and null mean no item was picked, so the cancel tests can tell that only
     * onCancel fired.
     */
    private int selectedPosition = -1;
    private boolean cancelled;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The string "#f00" is shorthand for pure red, which the row colour check expects as
        // Color.RED.
        sheet = new MaActionSheet(activity, "#f00");
        sheet.setMenuListener(new MaActionSheet.MenuListener() {
            @Override public void onItemSelected(int position, String item) { selectedPosition = position; selected = item; }
            @Override public void onCancel() { cancelled = true; }
        });
        // addMenuItem returns the sheet, so the calls chain, and the order of the calls sets
        // positions 0 and 1.
        sheet.addMenuItem("Camera").addMenuItem("Album");
        sheet.show();
    }

    @Test
    public void tappedItemIsReportedAndClosesTheSheet() {
        ListView list = sheet.findViewById(R.id.menu_items);
        // Builds row 1 straight from the adapter, and performItemClick below passes it with
        // position 1 and id 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Album", ((TextView) row).getText().toString());
        assertEquals(Color.RED, ((TextView) row).getCurrentTextColor());

        list.performItemClick(row, 1, 1);

        assertEquals(1, selectedPosition);
        assertEquals("Album", selected);
        assertFalse(sheet.isShowing());
        assertFalse(cancelled);
    }

    @Test
    public void cancelButtonReportsCancelAndBackKeyDoesNotClose() {
        // Back is pressed while the sheet is open, so the isShowing check that follows proves back
        // is ignored.
        sheet.onBackPressed();
        assertTrue(sheet.isShowing());

        ((Button) sheet.findViewById(R.id.menu_cancel)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled);
        assertNull(selected);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void menuKeyClosesWithoutCancel() {
        sheet.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Runs pending main-looper tasks before the sheet's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        assertFalse(cancelled);
    }
}
