/*
 * Runs on OpenedMiniAppBase, whose opened mini app supplies the slot activity used as the screen.
 * setUp marks external storage as mounted and installs Gallery under the MediaStore authority, so
 * inserts from the host reach Gallery. place then registers an output stream at the URI a given
 * insert will get. Each test calls an API by name through call and checks the Answer's fail flag,
 * its answer count and its result. Depending on the test, it also checks the started intent,
 * Gallery's recorded rows or the bytes written.
 */
package ng.mtn.nextgen.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.huawei.astp.macle.OpenedMiniApp.Answer;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;

import ng.mtn.nextgen.demo.PhoneNumCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's JS APIs as a mini app calls them: MainApplication starts the SDK with the host's event
 * handler, which registers them; the signed sample app is opened behind the licence check and calls
 * them through the engine's bridge.
 */
public class HostApisTest extends OpenedMiniAppBase {

    /** The phone's media store: it numbers what is inserted; the test gives each place's file. */
    public static class Gallery extends ContentProvider {
        /**
         * Keeps every inserted row in order, including refused ones, so tests can read the MIME
         * type and count inserts.
         */
        final List<ContentValues> inserts = new ArrayList<>();
        /**
         * When set, insert returns null, which ContentResolver callers receive as a failed insert.
         */
        boolean refuseInserts;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        /**
         * The id equals the number of inserts so far. The first insert into a URI gets uri/1, the
         * second uri/2.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            return refuseInserts ? null : ContentUris.withAppendedId(uri, inserts.size());
        }
    }

    private Activity screen;
    private Gallery gallery;

    @Before
    public void setUp() throws Exception {
        screen = opened.slot;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering with MediaStore.AUTHORITY routes media inserts from the screen's content
        // resolver to this Gallery.
        gallery = Robolectric.buildContentProvider(Gallery.class).create(info).get();
    }

    /** The file at the place the gallery gives the n-th insert into uri; places without one cannot be opened. */
    private ByteArrayOutputStream place(Uri uri, int n) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // For example, place(Downloads, 2) registers Downloads/2, the id that the second insert
        // receives.
        shadowOf(screen.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(uri, n), file);
        return file;
    }

    private Answer call(String name, JSONObject params) throws Exception {
        return opened.call(name, params.toString());
    }

    @Test
    public void gotoBrowserOpensTheUrlAndAnswers() throws Exception {
        // A valid URL must give an ACTION_VIEW intent with that data and exactly one answer that
        // is not a failure.
        Answer answers = call("gotoBrowser", new JSONObject().put("openUrl", "https://example.org/page"));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/page"), started.getData());
        assertFalse(answers.fail);
        assertEquals(1, answers.times);

        // Without openUrl, no activity starts and the answer is a failure.
        Answer noUrl = call("gotoBrowser", new JSONObject());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(noUrl.fail);
    }

    @Test
    public void simpleApisAnswerTheirValues() throws Exception {
        // The two tokens differ. getMiniAppTokens and gethwssostring answer the cached one, and
        // getMiniAppToken answers the one set on the MaGetToken registered with the SDK.
        PhoneNumCache.INSTANCE.setToken("signed-in-token");
        // Searches the SDK's registered native APIs, because the MaGetToken instance is held
        // there.
        for (MacleNativeApi api : SdkInstanceHolder.INSTANCE.getInstance().getNativeApis()) {
            if (api instanceof ng.mtn.nextgen.demo.MaGetToken) ((ng.mtn.nextgen.demo.MaGetToken) api).setToken("host-token");
        }

        assertEquals("en-US", call("getLocale", new JSONObject()).result.getString("language"));
        JSONObject appInfo = call("getAppInfo", new JSONObject()).result;
        assertEquals("Example App", appInfo.getString("name"));
        assertEquals("1.14.5", appInfo.getString("version"));
        assertEquals("[1]", call("checkmethod", new JSONObject()).result.getString("xm_string_callback_key"));
        JSONObject params = new JSONObject().put("merchantAppId", "m1");
        assertEquals("signed-in-token", call("getMiniAppTokens", params).result.getString("xm_string_callback_key"));
        assertEquals("signed-in-token", call("gethwssostring", params).result.getString("xm_string_callback_key"));
        assertEquals("host-token", call("getMiniAppToken", new JSONObject()).result.getString("token"));
    }

    @Test
    public void saveBase64ImageLandsInTheGallery() throws Exception {
        // The image is the first insert, so it gets id 1 under the images URI.
        ByteArrayOutputStream image = place(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

        Answer answers = call("saveBase64Image", new JSONObject().put("base64", pngBase64()));

        assertFalse(answers.fail);
        // The row is recorded as image/jpeg even though pngBase64 supplies PNG bytes.
        assertEquals("image/jpeg", gallery.inserts.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(image.size() > 0);
    }

    @Test
    public void saveFileToPhoneSavesTheFileAndAnswersOnce() throws Exception {
        // Id trace: the first call's insert gets id 1, which has no stream, so the file goes to
        // the next folder's insert, id 2. The later call's insert gets id 3. Ids 2 and 3 are
        // registered here.
        ByteArrayOutputStream second = place(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
        ByteArrayOutputStream third = place(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 3);
        byte[] content = "report body".getBytes();
        JSONObject params = new JSONObject().put("fileName", "report.txt")
                .put("content", Base64.encodeToString(content, Base64.DEFAULT));

        // The first place cannot be opened, so the file goes to the next folder; the next call starts over.
        Answer first = call("saveFileToPhone", params);
        Answer later = call("saveFileToPhone", params);

        assertFalse(first.fail);
        assertEquals(1, first.times);
        assertEquals("Download/ExampleFiles(1)/report.txt", first.result.getString("filePath"));
        assertEquals("Download/Macle/report.txt", later.result.getString("filePath"));
        assertArrayEquals(content, second.toByteArray());
        assertArrayEquals(content, third.toByteArray());

        // put changes params in place. The name holds "%2F", a percent-encoded "/", and the call
        // must fail.
        Answer escape = call("saveFileToPhone", params.put("fileName", "..%2Fsecret"));
        assertTrue(escape.fail);
    }

    @Test
    public void aFailedGalleryInsertReportsFailure() throws Exception {
        // Every later insert returns null, so each save API below meets a failed insert.
        gallery.refuseInserts = true;
        String base64 = pngBase64();

        // The three APIs report the failure differently. saveBase64Image and saveFileToPhone
        // answer once with fail set, while saveImage answers a result field of "false".
        Answer image = call("saveBase64Image", new JSONObject().put("base64", base64));
        Answer saved = call("saveImage", new JSONObject().put("content", base64));
        Answer file = call("saveFileToPhone", new JSONObject().put("fileName", "a.txt").put("content", "YQ=="));

        assertTrue(image.fail);
        assertEquals(1, image.times);
        assertEquals("false", saved.result.getString("result"));
        assertTrue(file.fail);
        assertEquals(1, file.times);
        assertEquals("Create file fail", file.result.getString("message"));
    }

    /**
     * A 4x4 bitmap, PNG-compressed and encoded with NO_WRAP, so the Base64 text has no line
     * breaks.
     */
    private static String pngBase64() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
