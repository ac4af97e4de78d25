/*
 * Builds small zip files in a temporary folder and runs FileUnzipKtKt.unzipFile on them. A package
 * with ordinary entries is expanded into the folder that holds the zip, and the zip is then
 * deleted. A package with an entry whose name starts with ../ fails with MINI_PROGRAM_UNZIP_FAIL,
 * and neither that entry nor the earlier good entry is left on disk.
 */
package com.huawei.astp.macle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.sdk.MacleResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A package zip is unpacked beside itself; one whose entry climbs out of the folder writes nothing. */
@RunWith(RobolectricTestRunner.class)
public class UnzipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and UTF-8 text, so ("a", "x", "b", "y") makes two entries; an
     * odd count throws on the last name for lack of text.
     */
    private File zip(File dir, String... namesAndTexts) throws Exception {
        File zip = new File(dir, "app.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void goodPackageIsUnpackedAndItsZipRemoved() throws Exception {
        File dir = tmp.newFolder("pkg");
        File zip = zip(dir, "app/app-config.json", "{}", "app/pages/index.html", "<p>hi</p>");

        MacleResult result = FileUnzipKtKt.unzipFile(zip, null);

        assertTrue(result.info(), result.isSuccess());
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(
                new File(dir, "app/pages/index.html").toPath()), StandardCharsets.UTF_8));
        // The zip itself is removed once the package is unpacked.
        assertFalse(zip.exists());
    }

    @Test
    public void entryClimbingOutIsRefusedAndNothingWritten() throws Exception {
        File dir = tmp.newFolder("pkg");
        File zip = zip(dir, "app/ok.txt", "ok", "../evil.txt", "x");

        MacleResult result = FileUnzipKtKt.unzipFile(zip, null);

        assertFalse(result.isSuccess());
        assertEquals(CallbackCodeEnum.MINI_PROGRAM_UNZIP_FAIL.getValue(), result.errorCode());
        // Had ../ been followed, evil.txt would sit in the temporary root, one level above pkg.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        // The good entry comes first in the zip, so this shows nothing is kept once a later entry
        // is refused.
        assertFalse(new File(dir, "app/ok.txt").exists());
    }
}
