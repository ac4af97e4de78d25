package com.huawei.astp.macle.store;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.huawei.astp.macle.sdkimpl.ServiceHelper;
import com.huawei.astp.macle.service.WorkService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.stream.Stream;

import ng.mtn.nextgen.MainApplication;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.StandInPackages;
import stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server for the SDK tests, started once; the settings point MainApplication's SDK
 * init at it. Package signatures are made with a key pair the tests generate.
 */
public final class SdkFlowFixture {
    public static final String FRAMEWORK_FILE = "framework.zip";
    public static final String SAMPLE_APP_FILE = "sample.zip";

    private static StandInServer standIn;
    private static File files;

    private SdkFlowFixture() {
    }

    public static synchronized StandInServer standIn() throws IOException {
        if (standIn == null) {
            // The stand-in serves the stubs' framework and sample app as the zips a server publishes.
            File data = Files.createTempDirectory("standin").toFile();
            files = new File(data, "files");
            Path stubData = StandInServer.defaultDataDir().toPath();
            Path frameworkRoot = data.toPath().resolve("framework-root");
            try (Stream<Path> walk = Files.walk(stubData.resolve("framework"))) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    Path target = frameworkRoot.resolve("framework").resolve(stubData.resolve("framework").relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target);
                    }
                }
            }
            files.mkdirs();
            try {
                StandInPackages.zip(frameworkRoot, new File(files, FRAMEWORK_FILE));
                StandInPackages.zip(stubData.resolve("sample-app"), new File(files, SAMPLE_APP_FILE));
            } catch (Exception e) {
                throw new IOException(e);
            }
            standIn = StandInServer.start(0, data);
        }
        // Set on every call: each Robolectric sandbox (e.g. native graphics) has its own stand-in.
        System.setProperty(MainApplication.MACLE_SERVER_PORT, String.valueOf(standIn.getPort()));
        System.setProperty(MainApplication.MACLE_FWK_ADDRESS, standIn.baseUrl() + FRAMEWORK_FILE);
        return standIn;
    }

    public static KeyPair keyPair() throws Exception {
        return StandInPackages.newKeyPair();
    }

    public static String publicKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** The server's signature of a package: RSA-PSS over its digest text, Base64. */
    public static String sign(String digest, KeyPair keys) throws Exception {
        return Base64.getEncoder().encodeToString(
                StandInPackages.sign(digest.getBytes(StandardCharsets.UTF_8), keys.getPrivate()));
    }

    public static File dataFile(String path) {
        return new File(files, path);
    }

    /** Binds the host's ServiceHelper, and every activity started after, to one running WorkService. */
    public static void bindWorkService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        WorkService service = Robolectric.setupService(WorkService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkService.class),
                service.onBind(new Intent(app, WorkService.class)));
        ServiceHelper.INSTANCE.setSender(null);
        ServiceHelper.INSTANCE.bindWorkService(app);
        waitFor(() -> ServiceHelper.INSTANCE.getSender() != null);
    }

    /** Runs what other threads posted to the main thread until check holds (10 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
