package ng.mtn.nextgen.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.widget.FrameLayout;

import com.huawei.astp.macle.sdk.MacleEnv;
import com.huawei.astp.macle.sdk.MacleGui;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;

import ng.mtn.nextgen.demo.PhoneNumCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's JS APIs, called by name as the engine calls them, from a mini app's screen. */
@RunWith(RobolectricTestRunner.class)
public class HostApisTest {

    /** The mini app's screen as the APIs see it. */
    public static class Screen extends Activity implements MacleGui, MacleNativeApiContext {
        @Override public Activity getHostActivity() { return this; }
        @Override public FrameLayout getFrameLayout() { return null; }
        @Override public MacleGui getMacleGui() { return this; }
        @Override public String getAppId() { return "sample"; }
        @Override public MacleEnv getEnv() { return null; }
    }

    /** What the JS side gets back. */
    static class Answers implements MacleJsCallback {
        final List<JSONObject> successes = new ArrayList<>();
        final List<JSONObject> failures = new ArrayList<>();
        @Override public void success(JSONObject out) { successes.add(out); }
        @Override public void fail(JSONObject out) { failures.add(out); }
    }

    /** The phone's media store: it numbers what is inserted; the test gives each place's file. */
    public static class Gallery extends ContentProvider {
        final List<ContentValues> inserts = new ArrayList<>();
        boolean refuseInserts;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            return refuseInserts ? null : ContentUris.withAppendedId(uri, inserts.size());
        }
    }

    private final Map<String, MacleNativeApi> apis = new HashMap<>();
    private Screen screen;
    private Gallery gallery;

    @Before
    public void setUp() {
        for (MacleNativeApi api : new MacleNativeApi[]{new GotoBrowser(), new MaCheckMethod(), new MaGetAppInfo(),
                new MaGetLocale(), new MaGetToken(), new MaHwSsoString(), new SaveBase64Image(), new SaveImage(),
                new SaveFileToPhone(), new ng.mtn.nextgen.demo.MaGetToken()}) {
            for (String name : api.names()) {
                apis.put(name, api);
            }
        }
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        gallery = Robolectric.buildContentProvider(Gallery.class).create(info).get();
    }

    /** The file at the place the gallery gives the n-th insert into uri; places without one cannot be opened. */
    private ByteArrayOutputStream place(Uri uri, int n) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(uri, n), file);
        return file;
    }

    private Answers call(String name, JSONObject params) throws Exception {
        Answers answers = new Answers();
        apis.get(name).invoke(screen, params, answers);
        return answers;
    }

    @Test
    public void gotoBrowserOpensTheUrlAndAnswers() throws Exception {
        Answers answers = call("gotoBrowser", new JSONObject().put("openUrl", "https://example.org/page"));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/page"), started.getData());
        assertEquals(1, answers.successes.size());
        assertEquals(0, answers.failures.size());

        Answers noUrl = call("gotoBrowser", new JSONObject());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, noUrl.failures.size());
    }

    @Test
    public void simpleApisAnswerTheirValues() throws Exception {
        PhoneNumCache.INSTANCE.setToken("signed-in-token");
        ng.mtn.nextgen.demo.MaGetToken demoToken = (ng.mtn.nextgen.demo.MaGetToken) apis.get("getMiniAppToken");
        demoToken.setToken("host-token");

        assertEquals("en-US", call("getLocale", new JSONObject()).successes.get(0).getString("language"));
        JSONObject appInfo = call("getAppInfo", new JSONObject()).successes.get(0);
        assertEquals("Example App", appInfo.getString("name"));
        assertEquals("1.14.5", appInfo.getString("version"));
        assertEquals("[1]", call("checkmethod", new JSONObject()).successes.get(0).getString("xm_string_callback_key"));
        JSONObject params = new JSONObject().put("merchantAppId", "m1");
        assertEquals("signed-in-token", call("getMiniAppTokens", params).successes.get(0).getString("xm_string_callback_key"));
        assertEquals("signed-in-token", call("gethwssostring", params).successes.get(0).getString("xm_string_callback_key"));
        assertEquals("host-token", call("getMiniAppToken", new JSONObject()).successes.get(0).getString("token"));
    }

    @Test
    public void saveBase64ImageLandsInTheGallery() throws Exception {
        ByteArrayOutputStream image = place(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

        Answers answers = call("saveBase64Image", new JSONObject().put("base64", pngBase64()));

        assertEquals(1, answers.successes.size());
        assertEquals("image/jpeg", gallery.inserts.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(image.size() > 0);
    }

    @Test
    public void saveFileToPhoneSavesTheFileAndAnswersOnce() throws Exception {
        ByteArrayOutputStream second = place(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
        ByteArrayOutputStream third = place(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 3);
        byte[] content = "report body".getBytes();
        JSONObject params = new JSONObject().put("fileName", "report.txt")
                .put("content", Base64.encodeToString(content, Base64.DEFAULT));

        // The first place cannot be opened, so the file goes to the next folder; the next call starts over.
        Answers first = call("saveFileToPhone", params);
        Answers later = call("saveFileToPhone", params);

        assertEquals(1, first.successes.size());
        assertEquals(0, first.failures.size());
        assertEquals("Download/ExampleFiles(1)/report.txt", first.successes.get(0).getString("filePath"));
        assertEquals("Download/Macle/report.txt", later.successes.get(0).getString("filePath"));
        assertArrayEquals(content, second.toByteArray());
        assertArrayEquals(content, third.toByteArray());

        Answers escape = call("saveFileToPhone", params.put("fileName", "..%2Fsecret"));
        assertEquals(1, escape.failures.size());
    }

    @Test
    public void aFailedGalleryInsertReportsFailure() throws Exception {
        gallery.refuseInserts = true;
        String base64 = pngBase64();

        Answers image = call("saveBase64Image", new JSONObject().put("base64", base64));
        Answers saved = call("saveImage", new JSONObject().put("content", base64));
        Answers file = call("saveFileToPhone", new JSONObject().put("fileName", "a.txt").put("content", "YQ=="));

        assertEquals(0, image.successes.size());
        assertEquals(1, image.failures.size());
        assertEquals("false", saved.successes.get(0).getString("result"));
        assertEquals(0, file.successes.size());
        assertEquals(1, file.failures.size());
        assertEquals("Create file fail", file.failures.get(0).getString("message"));
    }

    private static String pngBase64() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
