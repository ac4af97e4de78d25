package com.huawei.astp.macle.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.MiniAppHost;
import com.huawei.astp.macle.log.request.LogReportRequest;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.store.MacleAppImpl;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Logs are kept where they are written until an upload succeeds; the stand-in refuses every upload. */
@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
    @Test
    public void errorLogIsWrittenToItsFileAndKeptAfterTheRefusedUpload() throws Exception {
        MiniAppHost.initSdk();
        MacleAppImpl app = (MacleAppImpl) MacleSdk.createMacleApp("logApp", "logApp-1", "1.0.0", "Demo");
        LogReporter.INSTANCE.processLog(LogType.ERROR_LOG, "{\"fwkVersion\":\"2.0\",\"apiName\":\"request\","
            + "\"timestamp\":5,\"errorStack\":\"boom\",\"keywords\":\"k\"}", app);
        LogReporter.INSTANCE.processLog(LogType.CUSTOM_LOG, "{\"level\":\"info\",\"log\":\"to logcat\"}", app);

        Map<String, List<String>> logs = LogReporter.INSTANCE.getCachedLogs();
        assertEquals(1, logs.size());
        String fileName = logs.keySet().iterator().next();
        assertTrue(fileName.endsWith(".log"));
        List<String> lines = logs.get(fileName);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("logApp|Demo|logApp-1|1.0.0|23.12.0|2.0|request|5|boom|k|"));
        assertTrue(ShadowLog.getLogsForTag("LogReporter").stream().anyMatch(l -> l.msg.equals("to logcat")));

        boolean[] uploaded = {false};
        LogReportRequest.INSTANCE.upload(String.join("\r\n", lines), () -> { uploaded[0] = true; return kotlin.Unit.INSTANCE; });

        assertFalse(uploaded[0]);
        assertTrue(ShadowLog.getLogsForTag("LogReportRequest").stream()
            .anyMatch(l -> l.msg.equals("get temp upload url failed")));
        assertEquals(logs, LogReporter.INSTANCE.getCachedLogs());
    }
}
