/*
 * Starts StandInServer with start(0, data) over a temporary data folder, which holds a copy of
 * balance.json and a files folder with a zip of the sample app. Plain HttpURLConnection requests
 * then check the replies: the JSON answers are read with Gson, and the download is compared byte
 * for byte. A new server and folder are made for each test and stopped after it.
 */
package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evdelia.udxp.datatracker.apis.model.DataPlan;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stand-in's answers over HTTP, in the shapes the SDK and the data tracker read. */
public class StandInServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;

    @Before public void setUp() throws Exception {
        File data = tmp.newFolder("data");
        // The source path is relative to the working directory; run from elsewhere, the copy
        // throws NoSuchFileException.
        Files.copy(new File("stubs/data/balance.json").toPath(), new File(data, "balance.json").toPath());
        File files = new File(data, "files");
        files.mkdirs();
        // Zipped into files so the server has the package to hand out, and
        // packageDownloadsByteExact reads this same zip back as the expected bytes.
        StandInPackages.zip(new File("stubs/data/sample-app").toPath(), new File(files, "sample-app.zip"));
        server = StandInServer.start(0, data);
    }

    @After public void tearDown() {
        server.stop();
    }

    @Test public void licenceCheckIsRefused() throws Exception {
        // A POST carrying a thirdPartyId must get type FAIL with this exact message.
        JsonObject res = new Gson().fromJson(request("POST", "miniprogram/auth/sdk", "{\"thirdPartyId\":\"x\"}"), JsonObject.class);
        assertEquals("FAIL", res.get("type").getAsString());
        assertEquals("The third-party ID is invalid.", res.get("message").getAsString());
    }

    @Test public void gatedPathAnswersAuthFailed() throws Exception {
        // The path segment "any" is used, with an accessToken in the body, and the reply type must
        // be AUTH_FAILED.
        JsonObject res = new Gson().fromJson(request("POST", "macle-cloud/any", "{\"accessToken\":\"x\"}"), JsonObject.class);
        assertEquals("AUTH_FAILED", res.get("type").getAsString());
    }

    @Test public void packageDownloadsByteExact() throws Exception {
        byte[] expected = Files.readAllBytes(new File(tmp.getRoot(), "data/files/sample-app.zip").toPath());
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "sample-app.zip").openConnection();
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(expected, in.readAllBytes());
        }
    }

    @Test public void balanceAnswersThePlan() throws Exception {
        // "6.25" and "GB" come from the balance.json copied in setUp, parsed into the tracker's
        // DataPlan.
        DataPlan plan = new Gson().fromJson(request("GET", "webaxn/balance.json", null), DataPlan.class);
        assertEquals("6.25", plan.getAmountValue());
        assertEquals("GB", plan.getAmountUnit());
    }

    /**
     * Writes a body only when one is given, calling setDoOutput before getOutputStream. For an
     * HTTP error status, getInputStream throws IOException, which fails the test. The reply is
     * decoded as UTF-8.
     */
    private String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
