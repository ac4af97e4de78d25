/*
 * Checks how DefaultMacleEventHandler.downloadFramework fetches the framework package for each
 * kind of fwkAddress. Every call builds a fresh handler whose config holds only the address, and
 * writes into a new TemporaryFolder directory, so results cannot leak between cases. The
 * @BeforeClass call zips the framework files and starts the server, which both dataFile and the
 * URL case rely on. Success is judged by the copied bytes, failure by the error code in the
 * MacleResult.
 */
package com.huawei.astp.macle.sdk.v2.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.model.MacleAppConfig;
import com.huawei.astp.macle.sdk.MacleResult;
import com.huawei.astp.macle.store.SdkFlowFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framework package comes from the host's fwkAddress: a file path, an app asset, or a URL. */
@RunWith(RobolectricTestRunner.class)
public class DefaultMacleEventHandlerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Must run first: it writes the framework zip that dataFile returns and starts the server
        // the URL case requests.
        SdkFlowFixture.standIn();
    }

    private static MacleResult downloadFramework(String fwkAddress, File target) {
        MacleAppConfig config = new MacleAppConfig();
        config.setFwkAddress(fwkAddress);
        DefaultMacleEventHandler handler = new DefaultMacleEventHandler();
        handler.setAppConfig(config);
        return handler.downloadFramework(target.getPath());
    }

    @Test
    public void aFrameworkAtAPathIsCopiedAsTheFrameworkZip() throws Exception {
        // Points at the framework zip that SdkFlowFixture wrote while starting the server.
        File source = SdkFlowFixture.dataFile(SdkFlowFixture.FRAMEWORK_FILE);
        File target = tmp.newFolder("framework");

        MacleResult result = downloadFramework(source.getPath(), target);

        // Passes the result's info as the assertion message, so a failure shows why the copy
        // failed.
        assertTrue(result.info(), result.isSuccess());
        // The copy must match the source byte for byte and be named framework.zip inside the
        // target directory.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(target, "framework.zip").toPath()));
    }

    @Test
    public void aMissingAddressOrAssetIsAFailureWithItsCode() throws Exception {
        // An empty address fails before any copy with FWK_URL_EMPTY.
        assertEquals(CallbackCodeEnum.FWK_URL_EMPTY.getValue(), downloadFramework("", tmp.newFolder("a")).errorCode());
        // An android_asset address that names no asset fails with MOVE_LOCAL_FWK_FAIL.
        assertEquals(CallbackCodeEnum.MOVE_LOCAL_FWK_FAIL.getValue(),
                downloadFramework("file:///android_asset/missing/framework.zip", tmp.newFolder("b")).errorCode());
        // A URL the server has no file for fails with DOWNLOAD_FWK_FAIL; standIn() returns the
        // server already started.
        assertEquals(CallbackCodeEnum.DOWNLOAD_FWK_FAIL.getValue(),
                downloadFramework(SdkFlowFixture.standIn().baseUrl() + "missing.zip", tmp.newFolder("c")).errorCode());
    }
}
