/*
 * Builds a RootKey from one fixed hex part, two random hex parts and a salt. It uses that key to
 * wrap and unwrap a random work key with CryptoUtil, then encrypts and decrypts a JSON value with
 * AesCbcCipher. A second test checks that truncated ciphertext and non-hex input both raise
 * CryptoException.
 */
package com.huawei.astp.macle.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.astp.macle.encrypt.aes.AesCbcCipher;
import com.huawei.astp.macle.encrypt.utils.CryptoUtil;
import com.huawei.astp.macle.encrypt.utils.RandomBytes;
import com.huawei.astp.macle.encrypt.utils.RootKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chain SecretCipher runs: a root key from four hex parts wraps a random work key
 * (CryptoUtil), and the work key encrypts stored values (AesCbcCipher).
 */
@RunWith(RobolectricTestRunner.class)
public class CipherChainTest {
    /**
     * Two of the four parts are drawn fresh on each call, so a test keeps one RootKey for both
     * wrapping and unwrapping.
     */
    private static RootKey rootKey(String salt) {
        return RootKey.Factory.initWithSalt("00112233445566778899aabbccddeeff",
                RandomBytes.INSTANCE.randomHex(32), RandomBytes.INSTANCE.randomHex(32), salt);
    }

    @Test
    public void storedValueRoundTripsThroughWrappedWorkKey() throws Exception {
        RootKey rootKey = rootKey(RandomBytes.INSTANCE.randomHex(32));
        String workKey = RandomBytes.INSTANCE.randomHex(32);

        String storedWorkKey = CryptoUtil.INSTANCE.encrypt(workKey, rootKey);
        String recovered = CryptoUtil.INSTANCE.decrypt(storedWorkKey, rootKey);
        // The value is encrypted with the recovered key but decrypted with the original one, so
        // the round trip also proves the two keys are equal.
        String value = AesCbcCipher.INSTANCE.encrypt("{\"token\":\"abc\"}", recovered);

        assertEquals(workKey, recovered);
        // The ciphertext must differ from the plain JSON, so encrypt is not an identity.
        assertNotEquals("{\"token\":\"abc\"}", value);
        assertEquals("{\"token\":\"abc\"}", AesCbcCipher.INSTANCE.decrypt(value, workKey));
    }

    @Test
    public void damagedTextThrowsCryptoException() throws Exception {
        String key = RandomBytes.INSTANCE.randomHex(32);
        String value = AesCbcCipher.INSTANCE.encrypt("secret", key);

        assertThrows(CryptoException.class,
                () -> AesCbcCipher.INSTANCE.decrypt(value.substring(0, value.length() - 2), key));
        assertThrows(CryptoException.class,
                () -> CryptoUtil.INSTANCE.decrypt("not hex", rootKey(RandomBytes.INSTANCE.randomHex(32))));
    }
}
