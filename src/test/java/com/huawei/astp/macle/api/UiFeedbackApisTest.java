package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.astp.macle.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** showModal and showActionSheet answer what the user tapped; an editable modal carries the typed text. */
@RunWith(RobolectricTestRunner.class)
public class UiFeedbackApisTest {
    private final ApiHost host = Robolectric.buildActivity(ApiHost.class).setup().get();

    @Test
    public void modalAnswersTheButton() throws Exception {
        host.call("showModal", "{\"title\":\"T\",\"content\":\"Body\",\"confirmText\":\"Yes\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Body", ((TextView) dialog.findViewById(R.id.modal_content)).getText().toString());
        TextView confirm = dialog.findViewById(R.id.modal_confirm);
        assertEquals("Yes", confirm.getText().toString());
        confirm.performClick();
        assertTrue(host.success.getBoolean("confirm"));
        assertFalse(host.success.getBoolean("cancel"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void actionSheetAnswersTheTapOrFailsOnCancel() throws Exception {
        host.call("showActionSheet", "{\"itemList\":[\"a\",\"b\"]}");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.menu_items);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(1, host.success.getInt("tapIndex"));

        host.call("showActionSheet", "{\"itemList\":[\"a\"]}");
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.fail.getString("errMsg").startsWith("showActionSheet: "));
    }

    @Test
    public void editableModalWithoutCancelButton() throws Exception {
        host.call("showModal", "{\"editable\":true,\"content\":\"a\",\"showCancel\":false}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.modal_cancel).getVisibility());
        ((EditText) dialog.findViewById(R.id.modal_edit)).setText("typed");
        dialog.findViewById(R.id.modal_confirm).performClick();
        assertEquals("typed", host.success.getString("content"));
    }
}
