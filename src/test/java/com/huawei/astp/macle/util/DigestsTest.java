/*
 * Checks that Digests.fileDigest of a file holding the UTF-8 bytes of "abc" gives the well-known
 * SHA-256 value in lower-case hex, and that it matches sha256 of the same string, so file and
 * string digests agree.
 */
package com.huawei.astp.macle.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigestsTest {
    /**
     * Gives each test a fresh folder that is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The package signature is checked over this text: SHA-256 of the file's bytes in lower-case hex. */
    @Test
    public void fileDigestIsSha256HexOfTheBytes() throws Exception {
        File file = tmp.newFile("app.zip");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Digests.INSTANCE.fileDigest(file));
        assertEquals(Digests.INSTANCE.sha256("abc"), Digests.INSTANCE.fileDigest(file));
    }
}
