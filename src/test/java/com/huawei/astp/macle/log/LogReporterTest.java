/*
 * Sends an error log and a custom log through the opened sample app's logic bridge. LogReporter
 * must cache the error as one pipe-separated line under a single .log file name, and the custom
 * log must go to logcat under the LogReporter tag. A refused upload must neither call its done
 * callback nor change the cache.
 */
package com.huawei.astp.macle.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.log.request.LogReportRequest;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * With the SDK as the program's own start (MainApplication) configures it, a mini app's error logs
 * are kept where they are written until an upload succeeds; the stand-in refuses every upload.
 */
public class LogReporterTest extends OpenedMiniAppBase {
    @Test
    public void errorLogIsWrittenToItsFileAndKeptAfterTheRefusedUpload() throws Exception {
        // In the cached line these fields follow the app's own values in the order sent: 2.0,
        // request, 5, boom, k.
        opened.logicBridge().notifyNative("MACLE_ERROR_LOG", "{\"fwkVersion\":\"2.0\",\"apiName\":\"request\","
            + "\"timestamp\":5,\"errorStack\":\"boom\",\"keywords\":\"k\"}");
        opened.logicBridge().notifyNative("MACLE_CUSTOM_LOG", "{\"level\":\"info\",\"log\":\"to logcat\"}");
        // Both notifications are handled on the main looper; idling runs them before the cache is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, List<String>> logs = LogReporter.INSTANCE.getCachedLogs();
        assertEquals(1, logs.size());
        String fileName = logs.keySet().iterator().next();
        assertTrue(fileName.endsWith(".log"));
        List<String> lines = logs.get(fileName);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("sample|Sample|v1|1.0.0|23.12.0|2.0|request|5|boom|k|"));
        assertTrue(ShadowLog.getLogsForTag("LogReporter").stream().anyMatch(l -> l.msg.equals("to logcat")));

        boolean[] uploaded = {false};
        // The upload body is the lines joined with CRLF, and the lambda returns kotlin.Unit
        // because the callback is a Kotlin function type.
        LogReportRequest.INSTANCE.upload(String.join("\r\n", lines), () -> { uploaded[0] = true; return kotlin.Unit.INSTANCE; });

        assertFalse(uploaded[0]);
        assertTrue(ShadowLog.getLogsForTag("LogReportRequest").stream()
            .anyMatch(l -> l.msg.equals("get temp upload url failed")));
        // The cached logs still equal what was read before the refused upload.
        assertEquals(logs, LogReporter.INSTANCE.getCachedLogs());
    }
}
