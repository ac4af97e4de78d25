/*
 * Opens a sample mini app through the shared base fixture and drives its native page components
 * (camera, map, video player, cover views and images, native text input) by commands sent over the
 * page and logic bridges. Two shadows support this. One records every script the WebViews
 * evaluate, so pageEvents can parse the events sent back to a page. The other makes the camera
 * focus at once. beforeOpen clears the recorded scripts and registers a back camera before the app
 * opens, and readPage stores the slot and the page id list most commands need. Route changes
 * through reLaunch are used to check that components go away.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.OpenedMiniApp.Answer;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.engine.BasePage;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.ui.video.MaVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page components of a mini app opened behind the licence check, driven by their commands
 * through the engine's bridges: camera, map, video, cover views and images, native input.
 */
@Config(qualifiers = "xhdpi", shadows = {PageComponentsTest.KeptScripts.class, PageComponentsTest.FocusingCamera.class})
public class PageComponentsTest extends OpenedMiniAppBase {

    /** Keeps every script the WebViews run, so the events sent to a page can be read. */
    @Implements(WebView.class)
    public static class KeptScripts extends ShadowWebView {
        /**
         * The list is static and shared by every WebView. Being copy-on-write, it lets pageEvents
         * stream over it while other threads add scripts, without a
         * ConcurrentModificationException.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // After being recorded, the script still runs through the stock shadow, so its
            // callback is handled as before.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The device's camera focuses as soon as it is asked to. */
    @Implements(Camera.class)
    public static class FocusingCamera extends ShadowCamera {
        @RealObject
        private Camera device;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports focus success at once with the real camera object, so no caller waits on
            // focusing.
            callback.onAutoFocus(true, device);
        }
    }

    private MaBaseActivity slot;
    private String pageIds;

    @Override
    protected void beforeOpen() {
        // The list is static, so without this the scripts from earlier tests would leak into
        // pageEvents.
        KeptScripts.scripts.clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing before the app opens, so the camera component has a
        // device to find.
        ShadowCamera.addCameraInfo(0, back);
    }

    @Before
    public void readPage() {
        slot = opened.slot;
        // Commands address pages by a JSON array of WebView ids. This one holds only the current
        // page's id, so a page id w1 gives ["w1"].
        pageIds = new JSONArray().put(opened.page().getWebViewId()).toString();
    }

    /** The payloads of the page events of that name, oldest first. */
    private static List<JSONObject> pageEvents(String event) {
        // Events reach a page as javascript:viewLayer.onNotify('NAME', [ids], {payload}). Only
        // scripts with this exact prefix count, so events of other names are skipped.
        String prefix = "javascript:viewLayer.onNotify('" + event + "', ";
        return KeptScripts.scripts.stream().filter(s -> s.startsWith(prefix)).map(s -> {
            String rest = s.substring(prefix.length());
            try {
                // For the rest ["w1"], {"a":1}), the cut runs from just after the first "], " to
                // the last ')', giving {"a":1}.
                return new JSONObject(rest.substring(rest.indexOf("], ") + 3, rest.lastIndexOf(')')));
            } catch (org.json.JSONException e) {
                // A payload that fails to parse fails the test, with the whole script as the
                // message.
                throw new AssertionError(s, e);
            }
        }).collect(Collectors.toList());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void allowScope() {
        // Clicks allow on the most recently shown permission dialog. It is passed to callFromPage
        // as the step that answers the scope prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
    }

    private static void denyScope() {
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_deny_button).performClick();
    }

    private String position(int left, int top, int width, int height) {
        return "\"position\":{\"left\":" + left + ",\"top\":" + top + ",\"width\":" + width + ",\"height\":" + height + "}";
    }

    private int px(int dp) {
        // Converts dp to pixels with rounding, since layout params hold pixels. At xhdpi (density
        // 2.0), px(200) is 400.
        return (int) (dp * slot.getResources().getDisplayMetrics().density + 0.5f);
    }

    private File appFile(String mafilePath) {
        return new File(slot.getMaApp().getEngine().getAppManager().resolvePath(mafilePath, ""));
    }

    private void sendFromPage(String command, String params) {
        // Sends a command as the page would, with callback id 1. It then drains the main looper so
        // the resulting UI work is done before assertions.
        opened.pageBridge().invoke(command, params, 1);
        idle();
    }

    private void changeRoute() throws InterruptedException {
        // A reLaunch to another page is the route change after which the page's components should
        // be gone.
        Answer switched = opened.call("reLaunch", "{\"url\":\"pages/mine/mine\"}");
        assertFalse(switched.toString(), switched.fail);
    }

    @Test
    public void cameraPreviewsRecordsShootsZoomsAndGoesOnRouteChange() throws Exception {
        // Both permissions are granted up front, so recording can start without a system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Registers a high-quality profile for camera 0 (30 fps, 1280x720, H.264 in MPEG-4 with
        // AAC audio) for the recorder to use.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2_000_000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));
        String camera = "{\"cameraId\":\"c1\",\"webviewIdList\":" + pageIds + "," + position(10, 20, 200, 150) + "}";

        // insertCamera stops at a scope prompt, and allowScope answers it so the call can
        // complete.
        assertFalse(opened.callFromPage("insertCamera", camera, PageComponentsTest::allowScope).fail);
        FrameLayout layout = slot.findViewById(R.id.camera_layout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // The 200 dp width from the command becomes px(200) pixels on the layout.
        assertEquals(px(200), layout.getLayoutParams().width);
        assertEquals("initdone", pageEvents("ON_CAMERA_CHANGED").get(0).getString("eventName"));

        // The record request also stops at a scope dialog. So it is sent with its own callback id,
        // the dialog is answered, and then the answer is read by that id.
        opened.logicBridge().invoke("CAMERA_STARTRECORD", "{\"timeout\":181}", 9001);
        idle();
        allowScope();
        // A timeout of 181 lies outside the allowed 1 to 180 seconds, so the start is refused.
        assertEquals("startRecord: fail, timeOut value should between 1 and 180", OpenedMiniApp.answerTo(9001).result.getString("errMsg"));
        Answer started = opened.call("CAMERA_STARTRECORD", "{\"timeout\":10}");
        assertFalse(started.toString(), started.fail);
        Answer recorded = opened.call("CAMERA_STOPRECORD", "{}");
        assertFalse(recorded.toString(), recorded.fail);
        // Temp names end in an eight-digit group and a six-digit group before the extension.
        assertTrue(recorded.result.getString("tempVideoPath").matches("mafile://tmp__\\d{8}_\\d{6}\\.mp4"));
        assertTrue(recorded.result.getString("tempThumbPath").matches("mafile://tmp__\\d{8}_\\d{6}\\.jpg"));

        Answer photo = opened.call("CAMERA_TAKEPHOTO", "{\"quality\":\"normal\"}");
        assertFalse(photo.toString(), photo.fail);
        String path = photo.result.getString("tempImagePath");
        assertTrue(path, path.matches("mafile://tmp_IMG_\\d{8}_\\d{6}\\.jpg"));
        // The photo must exist on disk with some content; it is found through its mafile path.
        assertTrue(appFile(path).length() > 0);

        Answer zoom = opened.call("CAMERA_SETZOOM", "{\"zoom\":2}");
        assertEquals(2, zoom.result.getInt("zoom"));
        // Only the width changes, from 200 to 100 dp, and the layout follows it.
        assertFalse(opened.callFromPage("updateCamera", camera.replace("\"width\":200", "\"width\":100")).fail);
        assertEquals(px(100), layout.getLayoutParams().width);

        // Leaving the page hides the camera layout.
        changeRoute();
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void cameraChecksParametersStateAndScope() throws Exception {
        // With no camera inserted, the zoom and stop-record commands still answer, each with its
        // own error message.
        assertEquals("setZoom: fail, zoom value is empty", opened.call("CAMERA_SETZOOM", "{}").result.getString("errMsg"));
        assertEquals("stopRecord:fail, camera is not recording, can not stop record now",
                opened.call("CAMERA_STOPRECORD", "{}").result.getString("errMsg"));
        String camera = "{\"cameraId\":\"c1\",\"webviewIdList\":" + pageIds + "," + position(0, 0, 100, 100) + "}";
        // A refused camera scope is told as the camera's.
        Answer refused = opened.callFromPage("insertCamera", camera, PageComponentsTest::denyScope);
        assertTrue(refused.fail);
        assertEquals("camera permission auth failed.", refused.result.getString("errMsg"));
        // A refused scope leaves the camera layout hidden.
        assertEquals(View.GONE, slot.findViewById(R.id.camera_layout).getVisibility());
    }

    @Test
    public void cameraPermissionRefusalSendsAnErrorEvent() throws Exception {
        String camera = "{\"cameraId\":\"c1\",\"webviewIdList\":" + pageIds + "," + position(0, 0, 100, 100) + "}";
        Answer refused = opened.callFromPage("insertCamera", camera, () -> {
            allowScope();
            // Scope is allowed, but the system permission request is answered as denied by feeding
            // its last request code back to the activity.
            slot.onRequestPermissionsResult(shadowOf(slot).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        });
        assertTrue(refused.fail);
        // The refusal reaches the page as an error event on the camera channel.
        JSONObject error = pageEvents("ON_CAMERA_CHANGED").get(0);
        assertEquals("error", error.getString("eventName"));
        assertEquals("camera permission denied", error.getJSONObject("detail").getString("errMsg"));
        assertEquals(View.GONE, slot.findViewById(R.id.camera_layout).getVisibility());
    }

    @Test
    public void mapIsInsertedUpdatedAndRemovedUpToThePlayServices() throws Exception {
        // Latitude, longitude and scale are sent with the position, but only the fragment and its
        // width are checked here.
        String map = "{\"mapId\":\"m1\",\"webviewIdList\":" + pageIds + "," + position(0, 10, 300, 200)
                + ",\"latitude\":6.45,\"longitude\":3.39,\"scale\":12}";
        Answer inserted = opened.callFromPage("insertMap", map);
        assertFalse(inserted.toString(), inserted.fail);
        // Fragment transactions are committed asynchronously, so the looper is drained before the
        // fragment is looked up.
        idle();
        assertTrue(slot.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        assertEquals(px(300), slot.findViewById(R.id.map).getLayoutParams().width);

        assertFalse(opened.callFromPage("updateMap", "{\"mapId\":\"m1\"," + position(0, 10, 320, 200) + "}").fail);
        assertEquals(px(320), slot.findViewById(R.id.map).getLayoutParams().width);
        // These calls go through the logic bridge and only have to find map m1.
        assertFalse(opened.call("moveToLocation", "{\"mapId\":\"m1\",\"latitude\":6.5,\"longitude\":3.4}").fail);
        assertFalse(opened.call("removeMarkers", "{\"mapId\":\"m1\",\"markerIds\":[1]}").fail);

        assertFalse(opened.callFromPage("removeMap", "{\"mapId\":\"m1\"}").fail);
        idle();
        // After removeMap, no fragment is left in the map container.
        assertNull(slot.getSupportFragmentManager().findFragmentById(R.id.map));
    }

    @Test
    public void mapChecksItsIdAndForgetsItOnRemove() throws Exception {
        // Each step checks an error message in turn: no mapId, removing an unknown map, adding
        // markers to another id, and using m1 after its removal.
        assertEquals("insertMap: mapId is empty", opened.callFromPage("insertMap", "{\"webviewIdList\":" + pageIds + "}").result.getString("errMsg"));
        assertEquals("findMap: map not found", opened.callFromPage("removeMap", "{\"mapId\":\"m1\"}").result.getString("errMsg"));
        opened.callFromPage("insertMap", "{\"mapId\":\"m1\",\"webviewIdList\":" + pageIds + "}");
        assertEquals("findMap: map not found", opened.call("addMarkers", "{\"mapId\":\"m2\"}").result.getString("errMsg"));
        assertFalse(opened.callFromPage("removeMap", "{\"mapId\":\"m1\"}").fail);
        assertEquals("findMap: map not found", opened.callFromPage("updateMap", "{\"mapId\":\"m1\"}").result.getString("errMsg"));
        // An update with no mapId at all is reported as map not found, not as an empty id.
        assertEquals("findMap: map not found", opened.callFromPage("updateMap", "{}").result.getString("errMsg"));
    }

    private String video(String id, String extra) {
        // Builds an insertVideoPlayer command at 320x180 dp with a local source named after the
        // id. The extra text is appended as is, so it must start with a comma.
        return "{\"src\":\"http://127.0.0.1/" + id + ".mp4\",\"videoPlayerId\":\"" + id + "\",\"webviewIdList\":" + pageIds + ","
                + position(0, 10, 320, 180) + extra + "}";
    }

    private void videoAction(String id, String method, String data) {
        // Playback commands arrive from the logic layer as a VIDEO_ACTION_CHANGED notice that
        // names the player, the method and its data.
        opened.logicBridge().notifyNative("VIDEO_ACTION_CHANGED", "{\"videoPlayerId\":\"" + id + "\",\"method\":\"" + method + "\",\"data\":" + data + "}");
        idle();
    }

    private List<String> videoEvents() {
        // Flattens each video event to id:eventName, such as v1:play, so that order and membership
        // are easy to assert.
        return pageEvents("ON_VIDEO_ACTION_CHANGED").stream()
                .map(e -> e.optString("videoPlayerId") + ":" + e.optString("eventName")).collect(Collectors.toList());
    }

    @Test
    public void videoPlaysPausesSeeksEndsAndIsRemoved() throws Exception {
        assertFalse(opened.callFromPage("insertVideoPlayer", video("v1", ",\"direction\":0,\"muted\":true")).fail);
        MaVideoView view = slot.findViewById(R.id.video_view);
        View layout = slot.findViewById(R.id.video_layout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("http://127.0.0.1/v1.mp4", shadowOf(view).getVideoPath());
        // Playback starts only once the shadow's prepared listener is fired by hand, and the test
        // then waits until a timeupdate event arrives.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        SdkFlowFixture.waitFor(() -> videoEvents().contains("v1:timeupdate"));

        videoAction("v1", "pause", "{}");
        videoAction("v1", "seek", "{\"position\":\"12\"}");
        // The seek position is sent in seconds as a string, so "12" becomes 12000 ms.
        assertEquals(12000, view.getCurrentPosition());
        videoAction("v1", "play", "{}");
        // The completion and error listeners are fired directly to produce the ended and error
        // events.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        List<String> events = videoEvents();
        assertEquals("v1:play", events.get(0));
        assertTrue(events.toString(), events.contains("v1:timeupdate"));
        assertTrue(events.toString(), events.containsAll(List.of("v1:pause", "v1:ended", "v1:error")));

        assertFalse(opened.callFromPage("updateVideoPlayer", "{\"videoPlayerId\":\"v1\"," + position(0, 10, 200, 100) + "}").fail);
        assertEquals(px(200), layout.getLayoutParams().width);
        // Fullscreen makes the layout match its parent. Back restores the 320 dp width from
        // insert, not the 200 dp from the update.
        slot.findViewById(R.id.video_fullscreen).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
        slot.findViewById(R.id.video_back).performClick();
        assertEquals(px(320), layout.getLayoutParams().width);
        // Close sends ON_VIDEO_STOP for v1 and hides the layout.
        slot.findViewById(R.id.video_close).performClick();
        idle();
        assertEquals("v1", pageEvents("ON_VIDEO_STOP").get(0).getString("videoPlayerId"));
        assertEquals(View.GONE, layout.getVisibility());

        assertFalse(opened.callFromPage("insertVideoPlayer", video("v2", "")).fail);
        // removeVideoPlayer with no id still hides the player that is shown, v2.
        assertFalse(opened.callFromPage("removeVideoPlayer", "{}").fail);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void videoSecondPlayerPlaysUnderItsOwnIdWithControlsAndOneClock() throws Exception {
        // An empty src is refused with its own message.
        assertEquals("src is empty", opened.callFromPage("insertVideoPlayer", "{\"src\":\"\"}").result.getString("errMsg"));
        opened.callFromPage("insertVideoPlayer", video("v1", ",\"controls\":false"));
        // mediaController is a private field, read by reflection to see whether the controls show.
        View controls = ReflectionHelpers.getField(ReflectionHelpers.getField(slot, "videoPlayer"), "mediaController");
        assertEquals(View.INVISIBLE, controls.getVisibility());
        opened.callFromPage("insertVideoPlayer", video("v2", ""));
        idle();
        // Inserting v2 while v1 is shown sends a play for each and a stop for v1. Since v2 omits
        // controls:false, the controls show again.
        assertEquals(List.of("v1:play", "v2:play"), videoEvents());
        assertEquals("v1", pageEvents("ON_VIDEO_STOP").get(0).getString("videoPlayerId"));
        assertEquals(View.VISIBLE, controls.getVisibility());

        MaVideoView view = slot.findViewById(R.id.video_view);
        for (int i = 0; i < 3; i++) {
            // Prepared is fired three times. If extra clocks were started, the tick count below
            // would exceed its limit.
            shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        }
        SdkFlowFixture.waitFor(() -> videoEvents().contains("v2:timeupdate"));
        // Clearing the scripts here means only events from the timed window are counted.
        KeptScripts.scripts.clear();
        long start = System.currentTimeMillis();
        Thread.sleep(1200);
        idle();
        // One clock ticks once a second; clocks left running would tick more.
        long seconds = (System.currentTimeMillis() - start) / 1000;
        // At one tick per second, a wait of about 1.2 s allows at most seconds + 1 events, for
        // example 2 when one whole second has passed.
        assertTrue(videoEvents().toString(), videoEvents().size() <= seconds + 1);
        opened.callFromPage("removeVideoPlayer", "{}");
    }

    private List<View> overlays() {
        // Overlays are told apart as the FrameLayout children of the base view that have no id.
        ViewGroup base = slot.findViewById(R.id.macle_base);
        List<View> added = new java.util.ArrayList<>();
        for (int i = 0; i < base.getChildCount(); i++) {
            View child = base.getChildAt(i);
            if (child.getId() == View.NO_ID && child instanceof FrameLayout) added.add(child);
        }
        return added;
    }

    @Test
    public void coverViewsAndImagesAreLaidOverThePageAndGoOnRouteChange() throws Exception {
        // Sends a parent box and a child label. Each becomes its own overlay, and the label's
        // overlay holds a TextView.
        sendFromPage("insertCoverView", "{\"id\":\"box\",\"left\":10,\"top\":20,\"width\":100,\"height\":40,\"style\":\"background:#FF0000;opacity:0.5\","
                + "\"children\":[{\"id\":\"label\",\"left\":12,\"top\":22,\"width\":90,\"height\":30,\"text\":\"Hi\",\"style\":\"color:#00FF00;font-size:16px\"}]}");
        List<View> views = overlays();
        assertEquals(2, views.size());
        assertEquals(px(100), views.get(0).getLayoutParams().width);
        TextView label = (TextView) ((FrameLayout) views.get(1)).getChildAt(0);
        assertEquals("Hi", label.getText().toString());
        // The colour #00FF00 parses as opaque green, 0xFF00FF00.
        assertEquals(0xFF00FF00, label.getCurrentTextColor());

        sendFromPage("updateCoverView", "{\"id\":\"box\",\"left\":0,\"top\":0,\"width\":50,\"height\":50,\"style\":\"background:#0000FF\"}");
        // The update carries no children and leaves just one overlay.
        assertEquals(1, overlays().size());

        File picture = appFile("mafile://tmp_cover.png");
        picture.getParentFile().mkdirs();
        // Three bytes are enough to make the file exist; it is not a real image.
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        sendFromPage("insertCoverImage", "{\"id\":\"img\",\"src\":\"mafile://tmp_cover.png\",\"left\":0,\"top\":0,\"width\":60,\"height\":60}");
        sendFromPage("insertCoverImage", "{\"id\":\"web\",\"src\":\"http://127.0.0.1/none.png\",\"left\":0,\"top\":0,\"width\":60,\"height\":60}");
        sendFromPage("insertCoverImage", "{\"id\":\"gone\",\"src\":\"mafile://tmp_missing.png\",\"left\":0,\"top\":0,\"width\":60,\"height\":60}");
        sendFromPage("insertCoverImage", "{\"id\":\"ftp\",\"src\":\"ftp://127.0.0.1/a.png\",\"left\":0,\"top\":0,\"width\":60,\"height\":60}");
        // The sources are an existing mafile, a local web address, a missing mafile and an ftp
        // URL. The overlay count rises only from 1 to 3, so two of the four produce an overlay.
        List<View> withImages = overlays();
        assertEquals(3, withImages.size());
        assertTrue(((FrameLayout) withImages.get(1)).getChildAt(0) instanceof ImageView);
        assertEquals(px(60), withImages.get(2).getLayoutParams().height);

        changeRoute();
        // The route change leaves no overlays.
        assertEquals(0, overlays().size());
    }

    @Test
    public void coverViewTakesOpacityBeforeBackgroundAndSpacedValues() throws Exception {
        // Here opacity comes before background and the colour has a space after its colon, yet the
        // child's colour must still parse.
        sendFromPage("insertCoverView", "{\"id\":\"box\",\"left\":10,\"top\":20,\"width\":100,\"height\":40,\"style\":\"opacity:0.5;background:#FF0000\","
                + "\"children\":[{\"id\":\"label\",\"left\":12,\"top\":22,\"width\":90,\"height\":30,\"text\":\"Hi\",\"style\":\"color: #00FF00\"}]}");
        List<View> views = overlays();
        assertEquals(2, views.size());
        assertEquals(0xFF00FF00, ((TextView) ((FrameLayout) views.get(1)).getChildAt(0)).getCurrentTextColor());
    }

    private void showInput(String params) {
        // SHOW_INPUT comes over the page bridge and places the native EditText over the page at
        // the given position.
        opened.pageBridge().notifyNative("SHOW_INPUT", params);
        idle();
    }

    @Test
    public void inputShowsReportsTypingTakesPageDataAndHidesOnConfirm() throws Exception {
        String webviewId = opened.page().getWebViewId();
        showInput("{\"inputId\":\"i1\",\"webviewId\":\"" + webviewId + "\"," + position(10, 50, 200, 30)
                + ",\"value\":\"ab\",\"placeholder\":\"name\",\"confirmType\":\"send\"}");
        BasePage page = opened.page();
        EditText input = page.findViewById(R.id.inputEditText);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("ab", input.getText().toString());
        assertEquals(EditorInfo.IME_ACTION_SEND, input.getImeOptions());
        assertEquals(px(200), input.getLayoutParams().width);

        // Typing is simulated by append. It must produce an ON_INPUT_CHANGE event carrying the
        // full new value.
        input.append("c");
        idle();
        JSONObject change = pageEvents("ON_INPUT_CHANGE").get(0);
        assertEquals("abc", change.getString("value"));
        assertEquals("i1", change.getString("inputId"));

        // Text set by the logic layer replaces the content and the cursor. It must not echo
        // another change event, as the count of 1 below checks.
        opened.logicBridge().notifyNative("SPECIAL_PAGE_DATA_CHANGE", "{\"inputId\":\"i1\",\"webviewId\":\"" + webviewId + "\",\"value\":\"xyz\",\"cursor\":1}");
        idle();
        assertEquals("xyz", input.getText().toString());
        assertEquals(1, input.getSelectionStart());
        assertEquals(1, pageEvents("ON_INPUT_CHANGE").size());

        // Confirming through the IME action hides the input and reports its last value with
        // isConfirm true.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        JSONObject hide = pageEvents("ON_INPUT_HIDE").get(0);
        assertEquals("xyz", hide.getString("value"));
        assertTrue(hide.getBoolean("isConfirm"));
        assertEquals(View.GONE, input.getVisibility());

        // A textarea uses its own EditText, and LINE_CHANGE then raises its height from 40 to 80
        // dp.
        showInput("{\"componentType\":\"textarea\",\"inputId\":\"t1\",\"webviewId\":\"" + webviewId + "\"," + position(10, 100, 200, 40) + "}");
        EditText area = page.findViewById(R.id.inputEditTextArea);
        assertEquals(View.VISIBLE, area.getVisibility());
        opened.pageBridge().notifyNative("LINE_CHANGE", "{\"componentType\":\"textarea\",\"inputId\":\"t1\"," + position(10, 100, 200, 80) + "}");
        idle();
        // A delta of 1 allows for rounding in the dp-to-pixel conversion.
        assertEquals(px(80) , area.getLayoutParams().height, 1);
    }

    @Test
    public void inputChecksItsParametersAndKeepsItsDefaultTextSize() throws Exception {
        BasePage page = opened.page();
        EditText input = page.findViewById(R.id.inputEditText);
        float ownSize = input.getTextSize();
        // With no position given, the input stays hidden.
        showInput("{\"inputId\":\"i1\",\"webviewId\":\"" + opened.page().getWebViewId() + "\"}");
        assertEquals(View.GONE, input.getVisibility());
        showInput("{\"inputId\":\"i1\",\"webviewId\":\"" + opened.page().getWebViewId() + "\"," + position(0, 0, 100, 30) + "}");
        assertEquals(View.VISIBLE, input.getVisibility());
        // Showing the input without a font size keeps the text size the view had before.
        assertEquals(ownSize, input.getTextSize(), 0.01f);
    }

    @Test
    public void digitPasswordInputIsMasked() throws Exception {
        showInput("{\"inputId\":\"p1\",\"webviewId\":\"" + opened.page().getWebViewId() + "\"," + position(0, 0, 100, 30)
                + ",\"type\":\"digit\",\"password\":true}");
        EditText input = opened.page().findViewById(R.id.inputEditText);
        assertEquals(View.VISIBLE, input.getVisibility());
        // With password set, even a digit-type input is masked.
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
