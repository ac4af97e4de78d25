package com.huawei.astp.macle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.MiniAppHost;
import com.huawei.astp.macle.model.UploadFileInfo;
import com.huawei.astp.macle.sdk.MacleRequest;
import com.huawei.astp.macle.store.AppDiskStore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartUploadTest {
    /** A part that is skipped (missing file) must not end the body: every later part is sent. */
    @Test
    public void everyFilePartReachesTheServer() throws Exception {
        MiniAppHost.initSdk();
        String appId = "uploadApp";
        File temp = AppDiskStore.INSTANCE.getTempAppPath(appId).toFile();
        File store = AppDiskStore.INSTANCE.getStorePath(appId).toFile();
        Files.write(new File(temp, "tmp_a.txt").toPath(), "alpha bytes".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(store, "store_b.bin").toPath(), "beta bytes".getBytes(StandardCharsets.UTF_8));

        // One-element arrays let the handler and callback lambdas store results, since captured
        // locals must be effectively final.
        byte[][] body = new byte[1][];
        // Port 0 lets the system pick a free port; the real port is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body[0] = exchange.getRequestBody().readAllBytes();
            // A content length of 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String[] result = new String[1];
        try {
            // result is read straight after this call with no waiting, so the test relies on the
            // callback having run before uploadFiles returns.
            RequestUtil.INSTANCE.uploadFiles("http://127.0.0.1:" + server.getAddress().getPort() + "/up",
                Arrays.asList(new UploadFileInfo("gone", "mafile://tmp_missing.txt", null),
                    new UploadFileInfo("first", "mafile://tmp_a.txt", null),
                    new UploadFileInfo("note", "mafile://note.txt", "plain text"),
                    new UploadFileInfo("second", "mafile://store_b.bin", null)),
                appId, null, new JSONObject().put("k", "v"), 5000, new MacleRequest.Callback() {
                    @Override public void onSuccess(String response) { result[0] = response; }
                    @Override public void onFail(int code, String msg) { result[0] = "fail " + code + msg; }
                });
        } finally {
            server.stop(0);
        }

        // onSuccess receives JSON holding the server's status code; after a failure result holds
        // "fail …" and this parse throws.
        assertEquals(200, new JSONObject(result[0]).getInt("statusCode"));
        String sent = new String(body[0], StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("name=\"k\"\r\n\r\nv"));
        assertTrue(sent, sent.contains("name=\"first\";filename=\"tmp_a.txt\"\r\nContent-Type:text/plain\r\n\r\nalpha bytes"));
        assertTrue(sent, sent.contains("filename=\"mafile://note.txt\"\r\nContent-Type:text/plain\r\n\r\nplain text"));
        assertTrue(sent, sent.contains("name=\"second\";filename=\"store_b.bin\"\r\nContent-Type:application/octet-stream\r\n\r\nbeta bytes"));
        assertFalse(sent, sent.contains("tmp_missing"));
        // The boundary is the text from index 4 to the first line break, which assumes four fixed
        // characters open the body; the body must then end with that boundary plus "--" right
        // after the last part.
        String boundary = sent.substring(4, sent.indexOf("\r\n", 4));
        assertTrue(sent, sent.endsWith("beta bytes\r\n--" + boundary + "--\r\n"));
    }
}
