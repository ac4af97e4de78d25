/*
 * Builds the adapter with a select-all checkbox and two items that start checked. It then creates
 * and binds one row by hand, without a RecyclerView. Clicking that row must flip the item, the
 * row's checkbox and the select-all box together.
 */
package com.huawei.astp.macle.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.model.ScopeAuthViewItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rows of the multi-scope dialog keep their items and the select-all box in step. */
@RunWith(RobolectricTestRunner.class)
public class ScopeAuthAdapterTest {
    @Test
    public void rowClicksToggleTheirItemAndTheSelectAllBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckBox all = new CheckBox(activity);
        all.setChecked(true);
        ScopeAuthViewItem camera = new ScopeAuthViewItem("scope.camera", "Camera", true);
        ScopeAuthViewItem record = new ScopeAuthViewItem("scope.record", "Microphone", true);
        // The select-all box is handed to the adapter so row clicks can update it.
        ScopeAuthAdapter adapter = new ScopeAuthAdapter(activity, all, List.of(camera, record));
        FrameLayout parent = new FrameLayout(activity);
        ScopeViewHolder row = adapter.onCreateViewHolder(parent, 0);
        // Binds position 1, the record item, whose name is then checked.
        adapter.onBindViewHolder(row, 1);
        CheckBox box = row.itemView.findViewById(R.id.item_checkbox);

        assertEquals("Microphone", ((TextView) row.itemView.findViewById(R.id.item_name)).getText().toString());
        // The first click unchecks the item and its box, and select-all goes off with it.
        row.itemView.performClick();
        assertFalse(record.getChecked());
        assertFalse(box.isChecked());
        assertFalse(all.isChecked());

        // Clicking again rechecks the item, and select-all comes back on because both items are
        // checked.
        row.itemView.performClick();
        assertTrue(record.getChecked());
        assertTrue(all.isChecked());

        // Camera is unchecked directly, not by a click. After two clicks record ends up checked
        // again, but camera is still unchecked, so select-all must stay off.
        camera.setChecked(false);
        all.setChecked(false);
        row.itemView.performClick();
        row.itemView.performClick();
        assertFalse("one unchecked row keeps select-all off", all.isChecked());
    }
}
