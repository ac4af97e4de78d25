package com.huawei.astp.macle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.OpenedMiniApp.Answer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Voice clips of a mini app played and stopped as its logic layer asks through the engine. */
public class VoicePlayerManagerTest extends OpenedMiniAppBase {
    @Test
    public void aClipOfTheAppPlaysUntilStopped() throws Exception {
        File clip = new File(opened.slot.getMaApp().getEngine().getAppManager().getUserDir().toFile(), "clip.mp3");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        // Robolectric's ShadowMediaPlayer needs MediaInfo registered for a data source. This one
        // lasts 1000 ms with no preparation delay, and it is registered both as a plain path and
        // as a Uri with a context, so either way of setting the source is known.
        ShadowMediaPlayer.MediaInfo oneSecond = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), oneSecond);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(opened.slot, Uri.parse(clip.getPath())), oneSecond);

        Answer play = opened.call("playVoice", "{\"filePath\":\"mafile://usr/clip.mp3\"}");
        assertFalse(play.toString(), play.fail);
        assertEquals("playVoice: ok", play.result.getString("errMsg"));

        Answer stop = opened.call("stopVoice", "{}");
        assertFalse(stop.fail);
        assertEquals("stopVoice: ok", stop.result.getString("errMsg"));
        // With nothing left playing, a second stopVoice answers "stopVoice: fail".
        assertEquals("stopVoice: fail", opened.call("stopVoice", "{}").result.getString("errMsg"));
    }

    @Test
    public void aRequestWithoutAClipFailsOnce() throws Exception {
        Answer none = opened.call("playVoice", "{}");

        assertTrue(none.fail);
        assertEquals("playVoice: fail", none.result.getString("errMsg"));
        // The refusal for a missing filePath is delivered once, not repeated.
        assertEquals(1, none.times);
    }
}
