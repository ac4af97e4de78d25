/*
 * Drives request, downloadFile, uploadFile, networkAbort and getBackgroundFetchData over HTTP
 * against the fixture's local server, whose base URL setUp reads. The main test seeds the preload
 * manager's storage with a prefetched entry for a URL before requesting it. It then reads both the
 * normal answer and a second preload answer out of the scripts sent to the logic layer. The
 * downloaded file's temp path is reused as the upload source, so the upload depends on the
 * download succeeding first. Another test captures uncaught errors from any thread to show that a
 * plain-text POST body stops no thread.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.store.SdkFlowFixture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * request, downloadFile, uploadFile, networkAbort and getBackgroundFetchData through the logic
 * layer's bridge against the stand-in server; bad input answers each API's own error.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndFilesApisTest extends OpenedAppApiTest {
    /**
     * The server's base URL; file names are appended to it directly.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = SdkFlowFixture.standIn().baseUrl();
    }

    @Test
    public void requestWithPreloadDownloadUploadAndAbort() throws Exception {
        // A file written to the fixture's data directory is what the server returns for the base
        // URL plus that name.
        Files.write(SdkFlowFixture.dataFile("plan.json").toPath(), "{\"name\":\"Monthly 10GB\"}".getBytes(StandardCharsets.UTF_8));
        String url = base + "plan.json";
        // The stored entry has the shape of a prefetch: GET with an empty query and header, and
        // fetchedData whose data is cached.
        JSONObject prefetched = new JSONObject().put("fetchType", "pre").put("method", "GET")
                .put("query", new JSONObject()).put("header", new JSONObject()).put("timeStamp", 7)
                .put("fetchedData", new JSONObject().put("data", "cached").put("errMsg", "MaRequest:ok"));
        // The entry is keyed by the exact URL the request below uses, so that request matches it.
        opened.slot.getMaApp().getEngine().getPreloadManager().getEventSender()
                .setStorage(new JSONObject().put("key", url).put("data", prefetched));

        OpenedMiniApp.Answer request = opened.call("request", "{\"url\":\"" + url + "\"}");
        assertFalse(request.toString(), request.fail);
        assertEquals("MaRequest:ok", request.result.getString("errMsg"));
        // The normal answer carries the live body rather than the cached data, so the preload
        // entry does not replace the real request.
        assertEquals("Monthly 10GB", new JSONObject(request.result.getString("data")).getString("name"));
        // The preload answer (type 2) for the same call.
        String preloaded = OpenedMiniApp.scripts("logicLayer.onInvokeFinished(").stream()
                .filter(script -> script.contains(", 2, {")).findFirst().get();
        // The JSON argument is cut from the first brace to the last parenthesis, so a script
        // ending in , 2, {...}) yields just the {...} object.
        JSONObject preload = new JSONObject(preloaded.substring(preloaded.indexOf('{'), preloaded.lastIndexOf(')')));
        assertEquals("preload success", preload.getString("errMsg"));
        // statusCode comes back as the string 0, not a number.
        assertEquals("0", preload.getString("statusCode"));
        assertEquals("cached", preload.getString("data"));

        // The same storage makes background fetch data list the entry, with the URL as its path.
        JSONObject fetched = opened.call("getBackgroundFetchData", "{}").result;
        assertEquals("getBackgroundFetchData:ok", fetched.getString("errMsg"));
        assertEquals(url, fetched.getJSONArray("data").getJSONObject(0).getString("path"));
        assertEquals("cached", fetched.getJSONArray("data").getJSONObject(0).getString("fetchedData"));

        Files.write(SdkFlowFixture.dataFile("note.txt").toPath(), "hello upload".getBytes(StandardCharsets.UTF_8));
        // taskId t1 ties the download to its progress events and to the later networkAbort.
        JSONObject download = opened.call("downloadFile", "{\"url\":\"" + base + "note.txt\",\"taskId\":\"t1\"}").result;
        assertEquals("downloadFile: ok", download.getString("errMsg"));
        // This mafile path is what getFileInfo and uploadFile accept; the 12 bytes expected later
        // are the length of hello upload.
        String tempPath = download.getString("tempFilePath");
        // The last progress event comes after the answer.
        SdkFlowFixture.waitFor(() -> OpenedMiniApp.scripts("'ON_DOWNLOAD_PROGRESS_UPDATE'").stream()
                .anyMatch(event -> event.contains("\"taskId\":\"t1\",\"progress\":100,\"totalBytesWritten\":12")));
        // The wait above only polls; this asserts that a 100 percent event exists once the wait
        // ends.
        assertTrue(OpenedMiniApp.scripts("'ON_DOWNLOAD_PROGRESS_UPDATE'").stream().anyMatch(event -> event.contains("\"progress\":100")));
        // The reported temp path names the saved file.
        assertEquals(12, opened.call("getFileInfo", "{\"filePath\":\"" + tempPath + "\"}").result.getInt("size"));

        // The downloaded file is uploaded as field doc with one form field, and the upload
        // endpoint sends the body back, so data holds the field name, the file text and the form
        // value.
        JSONObject upload = opened.call("uploadFile", "{\"url\":\"" + base + "upload\",\"filePath\":\"" + tempPath
                + "\",\"name\":\"doc\",\"formData\":{\"k\":\"v\"}}").result;
        assertEquals("MaUploadFile:ok", upload.getString("errMsg"));
        String received = upload.getString("data");
        assertTrue(received, received.contains("name=\"doc\"") && received.contains("hello upload") && received.contains("v"));

        // Aborting t1 after it has finished still answers ok, under the MaDownload prefix.
        assertEquals("MaDownload:ok", opened.call("networkAbort", "{\"taskId\":\"t1\"}").result.getString("errMsg"));
    }

    @Test
    public void postWithPlainTextDataStillAnswers() throws Exception {
        // A one-slot array lets the handler lambda record a throwable from any thread.
        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is replaced only for this test and restored in finally, so later tests keep
        // the previous one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        try {
            // The data a=1 is not JSON, which is the case under test.
            OpenedMiniApp.Answer request = opened.call("request", "{\"url\":\"" + base + "upload\",\"method\":\"POST\",\"data\":\"a=1\"}");
            assertFalse(request.toString(), request.fail);
            // The upload endpoint returns the posted body unchanged.
            assertEquals("a=1", request.result.getString("data"));
            // The preload lookup skips data that is not JSON instead of dying on its thread.
            assertNull(String.valueOf(uncaught[0]), uncaught[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void badInputsAnswerTheirOwnErrors() throws Exception {
        // request joins MaRequest:fail and the reason with a comma and no space, unlike the comma
        // and space of downloadFile.
        assertEquals("MaRequest:fail," + opened.slot.getString(R.string.urlInvalid),
                error("request", "{\"url\":\"not a url\"}"));
        // Lower-case get is refused, so the method name is matched case-sensitively.
        assertEquals("MaRequest:fail," + opened.slot.getString(R.string.methodUnsupported),
                error("request", "{\"url\":\"" + base + "x\",\"method\":\"get\"}"));
        assertEquals("downloadFile: fail, " + opened.slot.getString(R.string.urlNotString), error("downloadFile", "{}"));
        // The URL and file path are present, so the missing name is the error reported.
        assertEquals("MaUploadFile:fail," + opened.slot.getString(R.string.nameEmpty),
                error("uploadFile", "{\"url\":\"" + base + "upload\",\"filePath\":\"mafile://tmp_a\"}"));
        assertEquals("MaDownload:fail, " + opened.slot.getString(R.string.taskId_empty), error("networkAbort", "{}"));
        // An unknown fetchType gets its own message, distinct from the empty-storage failure
        // below.
        assertEquals("getBackgroundFetchData:fail, unsupported fetchType", error("getBackgroundFetchData", "{\"fetchType\":\"x\"}"));
        // Nothing prefetched yet.
        assertEquals("getBackgroundFetchData:fail", error("getBackgroundFetchData", "{}"));
    }
}
