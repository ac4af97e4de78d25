package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.astp.macle.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** showModal answers which button closed it; an editable modal carries the typed text. */
@RunWith(RobolectricTestRunner.class)
public class UiFeedbackApisTest {
    private final ApiHost host = Robolectric.buildActivity(ApiHost.class).setup().get();

    @Test
    public void modalAnswersTheButton() throws Exception {
        ShowModalApi.INSTANCE.invoke(host, new JSONObject("{\"title\":\"T\",\"content\":\"Body\",\"confirmText\":\"Yes\"}"), host.callback);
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
    public void editableModalWithoutCancelButton() throws Exception {
        ShowModalApi.INSTANCE.invoke(host, new JSONObject("{\"editable\":true,\"content\":\"a\",\"showCancel\":false}"), host.callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.modal_cancel).getVisibility());
        ((EditText) dialog.findViewById(R.id.modal_edit)).setText("typed");
        dialog.findViewById(R.id.modal_confirm).performClick();
        assertEquals("typed", host.success.getString("content"));
    }
}
