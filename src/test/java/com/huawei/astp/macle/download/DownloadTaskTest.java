package com.huawei.astp.macle.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.MiniAppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void progressAndSuccessReachTheListenerWithTheFileOnDisk() throws Exception {
        MiniAppHost.initSdk();
        // 3 * 1024 * 1024 + 7 = 3,145,735 bytes. The count is odd, so no power-of-two buffer size
        // above one divides it.
        byte[] bytes = new byte[3 * 1024 * 1024 + 7];
        // The fixed seed gives the same content on every run.
        new Random(1).nextBytes(bytes);
        File files = tmp.newFolder("files");
        Files.write(new File(files, "big.bin").toPath(), bytes);
        // Port 0 asks for any free port, and baseUrl() gives the address the download URL is built
        // on.
        StandInServer server = StandInServer.start(0, tmp.getRoot());

        // Progress may come from another thread, so a copy-on-write list keeps those adds safe to
        // read here.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // One-element arrays let the anonymous listener hand results back, since captured locals
        // must be effectively final.
        int[] status = {0};
        String[] failure = {null};
        CountDownLatch done = new CountDownLatch(1);
        DownloadEntity[] got = new DownloadEntity[1];
        try {
            DownloadManager.INSTANCE.startDownload("dlApp", "task1", server.baseUrl() + "big.bin", new JSONObject(),
                new DownloadListener() {
                    @Override public void onProgress(DownloadEntity entity, int p) { progress.add(p); }
                    @Override public void onSuccess(DownloadEntity entity, int code) {
                        status[0] = code;
                        got[0] = entity;
                        done.countDown();
                    }
                    @Override public void onFailure(DownloadEntity entity, String msg) {
                        failure[0] = msg;
                        done.countDown();
                    }
                    // Any call to onComplete counts as an abort: it sets a failure that the null
                    // check below rejects.
                    @Override public void onComplete(DownloadEntity entity) { failure[0] = "aborted"; }
                });
            // Success and failure both count the latch down; false after 20 seconds means neither
            // came.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            // The last progress report may arrive after onSuccess, so the test polls for 100 for
            // up to 5 seconds.
            long end = System.currentTimeMillis() + 5000;
            while (!progress.contains(100) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } finally {
            server.stop();
        }

        assertEquals(null, failure[0]);
        assertEquals(200, status[0]);
        assertEquals(bytes.length, got[0].getFileSize());
        assertArrayEquals(bytes, Files.readAllBytes(got[0].getFileDir().toFile().toPath()));
        // The file is saved under the requested name with a tmp_ prefix, so big.bin becomes
        // tmp_big.bin.
        assertEquals("tmp_big.bin", got[0].getFileDir().toFile().getName());
        assertTrue(progress.toString(), progress.contains(100));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
    }
}
