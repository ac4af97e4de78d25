/*
 * Drives setStorage, getStorage, removeStorage, clearStorage and getStorageInfo through
 * opened.call with raw JSON argument strings. It checks errMsg texts, the returned data and the
 * fail flags. The last test builds new StorageManager objects over the same activity slot with a
 * name and a type. The one named "sample" reads a value set through the engine and the one named
 * "other" does not, so stored values outlive the manager that wrote them and are separated by that
 * name.
 */
package com.huawei.astp.macle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.OpenedMiniApp.Answer;
import com.huawei.astp.macle.model.MiniAppType;
import com.huawei.astp.macle.sdk.MacleJsCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A mini app's key/value storage as its logic layer calls it through the engine. */
public class StorageManagerTest extends OpenedMiniAppBase {
    @Test
    public void valuesAreKeptPerKeyUntilRemovedOrCleared() throws Exception {
        assertEquals("setStorage:ok", opened.call("setStorage", "{\"key\":\"user\",\"data\":{\"name\":\"Ann\"}}").result.getString("errMsg"));
        // A numeric value stays a number, so getInt reads 3 back.
        opened.call("setStorage", "{\"key\":\"count\",\"data\":3}");

        Answer user = opened.call("getStorage", "{\"key\":\"user\"}");
        assertFalse(user.fail);
        assertEquals("Ann", user.result.getJSONObject("data").getString("name"));
        assertEquals(3, opened.call("getStorage", "{\"key\":\"count\"}").result.getInt("data"));
        JSONObject info = opened.call("getStorageInfo", "{}").result;
        JSONArray keys = info.getJSONArray("keys");
        assertEquals(2, keys.length());
        // currentSize arrives as a string and is parsed as a double; only that it is positive is
        // checked.
        assertTrue(info.toString(), Double.parseDouble(info.getString("currentSize")) > 0);

        assertEquals("removeStorage:ok", opened.call("removeStorage", "{\"key\":\"user\"}").result.getString("errMsg"));
        Answer gone = opened.call("getStorage", "{\"key\":\"user\"}");
        assertTrue(gone.fail);
        // A missing key fails with exactly this errMsg.
        assertEquals("getStorage: fail, can not found the key", gone.result.getString("errMsg"));

        assertEquals("clearStorage:ok", opened.call("clearStorage", "{}").result.getString("errMsg"));
        // After clearStorage, getStorageInfo itself fails rather than reporting an empty key list.
        assertTrue(opened.call("getStorageInfo", "{}").fail);
    }

    @Test
    public void anEncryptedValueIsStoredAsCiphertextAndReadBackWithTheFlag() throws Exception {
        assertFalse(opened.call("setStorage", "{\"key\":\"pin\",\"data\":\"1234\",\"encrypt\":true}").fail);

        assertEquals("1234", opened.call("getStorage", "{\"key\":\"pin\",\"encrypt\":true}").result.getString("data"));
        // Without the encrypt flag the stored form is returned, and it does not contain the
        // plaintext.
        assertFalse(opened.call("getStorage", "{\"key\":\"pin\"}").result.toString().contains("1234"));
    }

    @Test
    public void storageOutlivesTheEngineAndBelongsToOneApp() throws Exception {
        // The value is passed under "value" rather than "data"; it is later read back as data, so
        // this field is accepted too.
        opened.call("setStorage", "{\"key\":\"theme\",\"value\":\"dark\"}");
        // Without a key, setStorage, getStorage and removeStorage each fail.
        assertTrue(opened.call("setStorage", "{\"data\":1}").fail);
        assertTrue(opened.call("getStorage", "{}").fail);
        assertTrue(opened.call("removeStorage", "{}").fail);

        AtomicReference<JSONObject> again = new AtomicReference<>();
        // The assertion reads the reference right after dispatchCommand returns, so it relies on
        // the callback having run by then.
        new StorageManager("sample", opened.slot, MiniAppType.MACLE.getValue()).dispatchCommand("getStorage", "{\"key\":\"theme\"}", answer(again));
        assertEquals("dark", again.get().getString("data"));

        AtomicReference<JSONObject> other = new AtomicReference<>();
        new StorageManager("other", opened.slot, MiniAppType.MACLE.getValue()).dispatchCommand("getStorage", "{\"key\":\"theme\"}", answer(other));
        assertEquals("getStorage: fail, can not found the key", other.get().getString("errMsg"));
    }

    /**
     * Both outcomes land in the same reference, so callers tell success from failure by the
     * content, such as errMsg.
     */
    private static MacleJsCallback answer(AtomicReference<JSONObject> out) {
        return new MacleJsCallback() {
            @Override public void success(JSONObject result) { out.set(result); }
            @Override public void fail(JSONObject result) { out.set(result); }
        };
    }
}
