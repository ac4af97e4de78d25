/*
 * Starts a host for "permApp", queries the camera and record scopes, and answers each dialog by
 * clicking its buttons. Allow reaches onSuccess and deny reaches onFail, each carrying authResult.
 * The test then reads app-auth.json under the app's file folder. Finally a new PermissionManager
 * for the same name answers both scopes from that file with no new dialog.
 */
package com.huawei.astp.macle.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.huawei.astp.macle.MiniAppHost;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.sdk.MacleCallback;
import com.huawei.astp.macle.store.AppDiskStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Scopes of a mini app: asked once in a dialog, then answered from app-auth.json. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * Keeps the last JSON passed to each callback path; a null field means that path was never
     * called.
     */
    static class Result implements MacleCallback<JSONObject> {
        JSONObject success;
        JSONObject fail;
        @Override public void onSuccess(JSONObject out) { success = out; }
        @Override public void onFail(JSONObject out) { fail = out; }
    }

    @Test
    public void undecidedScopeShowsItsDialogAndTheAnswerPersists() throws Exception {
        MiniAppHost host = MiniAppHost.start("permApp");
        PermissionManager scopes = host.engine.getPermissionManager();

        Result camera = new Result();
        scopes.queryScopeAuth(PermissionManager.SCOPE_CAMERA, camera);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.getString(R.string.permissionDialogDescCamera),
            ((TextView) dialog.findViewById(R.id.permission_desc)).getText().toString());
        // No answer arrives until a dialog button is clicked.
        assertNull(camera.success);
        dialog.findViewById(R.id.permission_allow_button).performClick();
        assertEquals("allow", camera.success.getString("authResult"));

        Result record = new Result();
        scopes.queryScopeAuth(PermissionManager.SCOPE_RECORD, record);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_deny_button).performClick();
        assertEquals("deny", record.fail.getString("authResult"));

        // The answers are stored at the app's path plus file/app-auth.json.
        File authFile = AppDiskStore.INSTANCE.getAppPath("permApp").append("file").append("app-auth.json").toFile();
        JSONArray saved = new JSONObject(new String(Files.readAllBytes(authFile.toPath()), StandardCharsets.UTF_8))
            .getJSONArray("scopeInfo");
        // One scopeInfo entry for each decided scope, so two here.
        assertEquals(2, saved.length());

        // The next start of the app reads the answers back: no dialog, the stored results.
        PermissionManager next = new PermissionManager("permApp", host);
        // The latest dialog is captured before the queries; if it is still the same afterwards, no
        // new dialog was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        Result allowed = new Result();
        next.queryScopeAuth(PermissionManager.SCOPE_CAMERA, allowed);
        Result denied = new Result();
        next.queryScopeAuth(PermissionManager.SCOPE_RECORD, denied);
        assertEquals("allow", allowed.success.getString("authResult"));
        assertEquals("deny", denied.fail.getString("authResult"));
        assertEquals(before, ShadowDialog.getLatestDialog());
        // isScopeAllowed reports the allow that was read back from the file.
        assertTrue(next.isScopeAllowed(PermissionManager.SCOPE_CAMERA));
    }
}
