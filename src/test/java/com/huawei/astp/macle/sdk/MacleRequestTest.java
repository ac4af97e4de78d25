/*
 * Sends MacleRequest.request to the server from SdkFlowFixture.standIn and reduces each outcome to
 * one string. Success yields the JSON response text and failure yields "status message". One test
 * serves a written file to a GET, and the other checks that a missing file and a POST come back as
 * failures carrying the server's status.
 */
package com.huawei.astp.macle.sdk;

import static org.junit.Assert.assertEquals;

import com.huawei.astp.macle.store.SdkFlowFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/** The host's generic request, against the stand-in, which serves plain files to GETs. */
@RunWith(RobolectricTestRunner.class)
public class MacleRequestTest {
    /**
     * Shared by every test in the class, so all requests go to one base URL.
     */
    private static StandInServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = SdkFlowFixture.standIn();
    }

    private static String request(String path, String method) {
        AtomicReference<String> answer = new AtomicReference<>();
        // Sends the body {"q":1} with empty headers. The answer is read as soon as this returns,
        // so the callback must have run by then.
        MacleRequest.request(standIn.baseUrl() + path, method, "{\"q\":1}", new JSONObject(), new MacleRequest.Callback() {
            @Override public void onSuccess(String response) { answer.set(response); }
            // Folds a failure into "status message", so the asserts compare a single string.
            @Override public void onFail(int statusCode, String msg) { answer.set(statusCode + " " + msg); }
        });
        return answer.get();
    }

    @Test
    public void aGetAnswersTheBodyWithItsStatus() throws Exception {
        File file = SdkFlowFixture.dataFile("request/hello.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"hello\":\"world\"}".getBytes(StandardCharsets.UTF_8));

        // A successful response is JSON text holding statusCode, data and errMsg.
        JSONObject response = new JSONObject(request("request/hello.json", "GET"));

        assertEquals(200, response.getInt("statusCode"));
        assertEquals("{\"hello\":\"world\"}", response.getString("data"));
        assertEquals("MaRequest:ok", response.getString("errMsg"));
    }

    @Test
    public void theServersRefusalsComeAsFailuresWithTheirStatus() {
        // A missing file yields 404. A POST to an existing file yields 405, since the server
        // answers GETs.
        assertEquals("404 request failed. code = 404", request("request/missing.json", "GET"));
        assertEquals("405 request failed. code = 405", request("request/hello.json", "POST"));
    }
}
