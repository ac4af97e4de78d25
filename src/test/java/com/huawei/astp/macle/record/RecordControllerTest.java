/*
 * Starts a host and sends recording commands through RecordController.handleCommand. After each
 * command the test idles the main looper and reads the last script sent to the logic layer for the
 * matching event. The first test walks start, pause, resume and stop and checks the stop event's
 * duration and file. The second test checks parameter refusals and a stop while idle: these come
 * as ON_RECORD_ERROR events, while onStopRecord answers directly.
 */
package com.huawei.astp.macle.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.media.MediaMetadataRetriever;

import com.huawei.astp.macle.MiniAppHost;
import com.huawei.astp.macle.MiniAppHost.Answer;
import com.huawei.astp.macle.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** startRecord, pauseRecord, resumeRecord and stopRecord as the page sends them, and their events. */
@RunWith(RobolectricTestRunner.class)
public class RecordControllerTest {
    @Test
    public void recordingStartsPausesResumesAndStopsIntoItsFile() throws Exception {
        MiniAppHost host = MiniAppHost.start("recordApp");
        // Grants the Android permissions in Robolectric, so only the scope dialog stands between
        // the start command and recording.
        Shadows.shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        RecordController recorder = host.engine.getRecordManager();
        // The recording's file is named by the second it starts in; the stand-in decoder knows them all.
        String base = host.engine.getAppManager().getTempDir().toString() + "/tmp_";
        // Covers 30 consecutive seconds from now, formatted yyyyMMddHHmmss, so a start up to 29
        // seconds late still hits a registered name. A start at 12:00:05 gives a name ending in
        // 120005.aac.
        long now = System.currentTimeMillis();
        for (int s = 0; s < 30; s++) {
            String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(now + s * 1000L));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + name + ".aac"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        }

        Answer start = new Answer();
        // 60000 ms, 16000 Hz, one channel and 48000 bps, a combination this test shows is
        // accepted.
        recorder.handleCommand(host, "startRecord",
            "{\"duration\":60000,\"sampleRate\":16000,\"numberOfChannels\":1,\"encodeBitRate\":48000}", start);
        // Allowing the scope dialog lets the start go ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        // Runs the tasks posted to the main looper, so the callback and the event script exist
        // before the asserts.
        MiniAppHost.idle();
        assertEquals("startRecord:ok", start.success.getString("errMsg"));
        assertTrue(host.lastLogicScript(), host.lastLogicScript().contains("ON_RECORD_START"));

        recorder.handleCommand(host, "pauseRecord", "{}", new Answer());
        MiniAppHost.idle();
        assertTrue(host.lastLogicScript().contains("ON_RECORD_PAUSE"));
        recorder.handleCommand(host, "resumeRecord", "{}", new Answer());
        MiniAppHost.idle();
        assertTrue(host.lastLogicScript().contains("ON_RECORD_RESUME"));
        recorder.handleCommand(host, "stopRecord", "{}", new Answer());
        MiniAppHost.idle();
        String stop = host.lastLogicScript();
        assertTrue(stop, stop.contains("ON_RECORD_STOP"));
        // The stop event carries the 1500 ms registered for the file's name.
        assertTrue(stop, stop.contains("\"duration\":1500"));
        assertTrue(stop, stop.contains(".aac"));
    }

    @Test
    public void parameterRulesAndStateRefusalsComeAsErrorEvents() throws Exception {
        MiniAppHost host = MiniAppHost.start("recordApp2");
        RecordController recorder = host.engine.getRecordManager();
        // Each case breaks one rule, and the message names the bad value. 44100 passes the rate
        // check, but at that rate 48000 is too low a bit rate.
        String[][] cases = {
            {"{\"duration\":100}", "invalid duration 100"},
            {"{\"sampleRate\":44000}", "invalid sampleRate 44000"},
            {"{\"numberOfChannels\":3}", "invalid numberOfChannels 3"},
            {"{\"sampleRate\":44100,\"encodeBitRate\":48000}", "encodeBitRate should be greater than 64000"},
        };
        for (String[] c : cases) {
            recorder.handleCommand(host, "startRecord", c[0], new Answer());
            MiniAppHost.idle();
            // Refusals are not sent to the Answer; they show up as ON_RECORD_ERROR in the logic
            // script.
            assertTrue(host.lastLogicScript(), host.lastLogicScript().contains("ON_RECORD_ERROR"));
            assertTrue(host.lastLogicScript(), host.lastLogicScript().contains(c[1]));
        }
        recorder.handleCommand(host, "stopRecord", "{}", new Answer());
        MiniAppHost.idle();
        // Stopping with nothing recording also comes as an error event, with this text.
        assertTrue(host.lastLogicScript().contains("recorder is currently idle"));
        Answer listener = new Answer();
        recorder.handleCommand(host, "onStopRecord", "{}", listener);
        // Registering the stop listener answers right away, with no idle needed.
        assertEquals("onStopRecord:ok", listener.success.getString("errMsg"));
    }
}
