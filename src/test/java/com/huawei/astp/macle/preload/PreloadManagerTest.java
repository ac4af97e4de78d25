/*
 * Writes a response file where the server from SdkFlowFixture.standIn serves it. It then writes a
 * hex-encoded fetch list into the package's app/preload.fetch. preload() is triggered, the test
 * waits for the fetched body to appear in storage, and it reads it back through
 * getBackgroundFetchData. The answer is keyed by the URL without its query, and the query is
 * returned parsed.
 */
package com.huawei.astp.macle.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.OpenedMiniApp.Answer;
import com.huawei.astp.macle.encrypt.utils.HexCodec;
import com.huawei.astp.macle.store.SdkFlowFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Prefetch: the requests a package lists in app/preload.fetch are sent when its engine starts, and
 * their answers are kept for the app, which reads them with getBackgroundFetchData.
 */
public class PreloadManagerTest extends OpenedMiniAppBase {
    @Test
    public void aListedRequestIsFetchedAtStartAndHandedToTheApp() throws Exception {
        File body = SdkFlowFixture.dataFile("prefetch/news.json");
        body.getParentFile().mkdirs();
        Files.write(body.toPath(), "{\"headline\":\"hi\"}".getBytes(StandardCharsets.UTF_8));
        // The listed request adds ?page=1 to this URL, and both the stored key and the returned
        // path are this URL without the query.
        String url = SdkFlowFixture.standIn().baseUrl() + "prefetch/news.json";
        JSONArray list = new JSONArray().put(new JSONObject().put("fetchType", "pre")
                .put("params", new JSONObject().put("url", url + "?page=1").put("method", "GET")));
        // preload.fetch holds the JSON list as hex text, the form HexCodec.toHex produces.
        Files.write(new File(opened.app.getDiskPath(), "app/preload.fetch").toPath(),
                HexCodec.INSTANCE.toHex(list.toString().getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        PreloadManager preload = opened.slot.getMaApp().getEngine().getPreloadManager();

        // As the engine does when it starts.
        preload.preload();
        JSONObject key = new JSONObject().put("key", url);
        // The fetch completes asynchronously, so the test polls until data is stored under the URL
        // key.
        SdkFlowFixture.waitFor(() -> preload.getEventSender().getStorageData(key).length() > 0);
        Answer fetched = opened.call("getBackgroundFetchData", "{\"fetchType\":\"pre\"}");

        assertFalse(fetched.toString(), fetched.fail);
        JSONObject item = fetched.result.getJSONArray("data").getJSONObject(0);
        assertEquals(url, item.getString("path"));
        assertEquals("{\"headline\":\"hi\"}", item.getString("fetchedData"));
        // The query string comes back as an object, with page as the string "1".
        assertEquals("1", item.getJSONObject("query").getString("page"));
        // The cache size reads 0 here, even though the data was just handed out.
        assertEquals(0, preload.getCacheSize());

        preload.getEventSender().refreshCacheSize();
        // After refreshCacheSize, the fetched data can still be read.
        assertFalse(opened.call("getBackgroundFetchData", "{\"fetchType\":\"pre\"}").fail);
    }
}
