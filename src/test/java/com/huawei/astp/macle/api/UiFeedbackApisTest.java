/*
 * Exercises the toast, modal, action sheet and keyboard APIs through the logic bridge. Toast-style
 * calls answer at once through opened.call. Modal and action sheet start with invoke and a
 * callback id; a view in the newest dialog is clicked or edited, and answerTo collects what was
 * tapped. The three toast commands share one message prefix, showToast, both when they succeed and
 * when their text is missing.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Toasts, modal, action sheet and keyboard through the logic layer's bridge; dialogs answer what the user tapped. */
@RunWith(RobolectricTestRunner.class)
public class UiFeedbackApisTest extends OpenedAppApiTest {

    @Test
    public void feedbackAnswersWhatWasShownOrTapped() throws Exception {
        String ok = opened.slot.getString(R.string.executeSuccess);
        assertEquals("showToast: " + ok, opened.call("showToast", "{\"title\":\"Saved\",\"icon\":\"none\"}").result.getString("errMsg"));
        assertEquals("hideToast: " + ok, opened.call("hideToast", "{}").result.getString("errMsg"));
        // xm_showToast and showExceptionTip take msg instead of title, and still answer as
        // showToast.
        assertEquals("showToast: " + ok, opened.call("xm_showToast", "{\"msg\":\"m\"}").result.getString("errMsg"));
        assertEquals("showToast: " + ok, opened.call("showExceptionTip", "{\"msg\":\"m\"}").result.getString("errMsg"));
        assertFalse(opened.call("hideKeyboard", "{}").fail);

        invoke("showModal", "{\"title\":\"T\",\"content\":\"Body\",\"confirmText\":\"Yes\"}", 1);
        Dialog modal = ShadowDialog.getLatestDialog();
        assertEquals("Body", ((TextView) modal.findViewById(R.id.modal_content)).getText().toString());
        // confirmText replaces the label of the confirm button.
        TextView confirm = modal.findViewById(R.id.modal_confirm);
        assertEquals("Yes", confirm.getText().toString());
        confirm.performClick();
        JSONObject tapped = OpenedMiniApp.answerTo(1).result;
        assertTrue(tapped.getBoolean("confirm"));
        assertFalse(tapped.getBoolean("cancel"));
        // Tapping confirm also closes the dialog.
        assertFalse(modal.isShowing());

        // showCancel false hides the cancel button, and editable shows an input whose text comes
        // back as content.
        invoke("showModal", "{\"editable\":true,\"content\":\"a\",\"showCancel\":false}", 2);
        Dialog editable = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, editable.findViewById(R.id.modal_cancel).getVisibility());
        ((EditText) editable.findViewById(R.id.modal_edit)).setText("typed");
        editable.findViewById(R.id.modal_confirm).performClick();
        assertEquals("typed", OpenedMiniApp.answerTo(2).result.getString("content"));

        invoke("showActionSheet", "{\"itemList\":[\"a\",\"b\"]}", 3);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.menu_items);
        // performItemClick at position 1 acts as a tap on the second item, which answers tapIndex
        // 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(1, OpenedMiniApp.answerTo(3).result.getInt("tapIndex"));
    }

    @Test
    public void cancelAndMissingTextFail() throws Exception {
        invoke("showActionSheet", "{\"itemList\":[\"a\"]}", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_cancel).performClick();
        // The looper is idled after the cancel, before answerTo reads the answer.
        shadowOf(Looper.getMainLooper()).idle();
        OpenedMiniApp.Answer cancelled = OpenedMiniApp.answerTo(1);
        assertTrue(cancelled.fail);
        // Only the prefix of the cancel message is checked.
        assertTrue(cancelled.result.getString("errMsg").startsWith("showActionSheet: "));

        String titleEmpty = "showToast: " + opened.slot.getString(R.string.executeFailed) + ", " + opened.slot.getString(R.string.titleEmpty);
        // An empty object gives all three commands the same showToast titleEmpty error.
        for (String command : new String[] {"showToast", "xm_showToast", "showExceptionTip"}) {
            OpenedMiniApp.Answer answer = opened.call(command, "{}");
            assertTrue(command, answer.fail);
            assertEquals(command, titleEmpty, answer.result.getString("errMsg"));
        }
    }
}
