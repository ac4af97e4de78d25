/*
 * Checks an RSA-PSS signature with SHA-256 over a string. verifySign first rejects empty content.
 * It then turns the Base64 public key into an RSAPublicKey with parsePublicKey, and isValidRSAKey
 * rejects it unless the modulus has at least 2048 bits. Finally it builds an initialised Signature
 * with generateSignatureVerifier, then decodes and checks the signature. Each failure, including
 * parse and crypto exceptions, is logged and returned as false rather than thrown.
 */
package com.huawei.astp.macle.util

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.RSAPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec

/**
 * Rsa签名验证器，仅支持SHA256WithRSA/PSS签名方式
 */
object RsaSignVerifier {
    private const val TAG = "x"

    /**
     * sign alogrithm
     */
    private const val SIGNATURE_ALGORITHM = "SHA256WithRSA/PSS"
    private const val KEY_ALGORITHM = "RSA"
    /**
     * Lower bound on the modulus length in bits: a 1024-bit key is rejected, while 2048 or 4096
     * bits pass.
     */
    private const val RSA_KEY_SIZE = 2048

    /**
     * 验证签名
     *
     * @param content   明文数据（签名前的数据）
     * @param sign      签名数据（Base64 字符串）
     * @param publicKey 公钥（Base64 字符串）
     * @return 验签结果
     */
    fun verifySign(content: String?, sign: String?, publicKey: String?): Boolean {
        //参数校验
        if (TextUtils.isEmpty(content)) {
            Log.e(TAG, "content or public key or sign value is null")
            return false
        }

        //公钥校验：将Base64 字符串加载成公钥对象
        val key = parsePublicKey(publicKey)
        // A null key from a failed parse also ends here, since isValidRSAKey treats null as
        // invalid.
        if (!isValidRSAKey(key)) {
            Log.e(TAG, "content or publicKey is null , or length is too short")
            return false
        }

        // Signature setup, Base64 decoding of sign and the final verify share one try, so a
        // malformed signature string and a mismatch both end in false.
        return try {
            //将加密前的数据转byte后，使用key的算法进行校验
            val signature = generateSignatureVerifier(key, content)

            //base64解码调用者传进来的签名数据
            val base64SignBytes = Base64.decode(sign, Base64.DEFAULT)

            //最后，再将解码后的sign对比签名后的数据，返回结果
            signature.verify(base64SignBytes)
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "verifySign UnsupportedEncodingException: ${e.message}")
            false
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "check sign exception: ${e.message}")
            false
        } catch (e: java.lang.Exception) {
            // Catches the rest, such as the IllegalArgumentException that Base64.decode raises on
            // badly formed input.
            Log.e(TAG, "base64 decode Exception : ${e.message}")
            false
        }
    }

    /**
     * parse base64 string to get Rsa PublicKey
     */
    private fun parsePublicKey(base64PublicKey: String?): RSAPublicKey? {
        return try {
            // Expects the Base64 form of an X.509 SubjectPublicKeyInfo encoding, as
            // X509EncodedKeySpec requires.
            val buffer: ByteArray = Base64.decode(base64PublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_ALGORITHM)
            val keySpec = X509EncodedKeySpec(buffer)
            keyFactory.generatePublic(keySpec) as RSAPublicKey
        } catch (ignored: IllegalArgumentException) {
            Log.e(TAG, "base64 decode IllegalArgumentException")
            null
        } catch (ignored: GeneralSecurityException) {
            Log.e(TAG, "load Key Exception")
            null
        } catch (e: Exception) {
            Log.e(TAG, "getPublicKey occurred Exception")
            null
        }
    }

    /**
     * judge rsa publicKey is valid or not
     */
    private fun isValidRSAKey(publicKey: RSAPublicKey?): Boolean {
        if (publicKey == null) {
            return false
        }
        val modulus = publicKey.modulus
        // bitLength counts from the highest set bit, so a modulus of exactly 2048 bits passes.
        return modulus.bitLength() >= RSA_KEY_SIZE
    }

    /**
     * create Signature object and init it
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class
    )
    private fun generateSignatureVerifier(publicKey: RSAPublicKey?, content: String?): Signature {
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
        // Uses PSS with SHA-256 for both the digest and MGF1, a 32-byte salt matching the digest
        // length, and trailer field 1. The signer must have used the same settings, or verify
        // returns false.
        val parameterSpec: AlgorithmParameterSpec = PSSParameterSpec(
            "SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, 32, 1
        )
        signature.setParameter(parameterSpec)
        signature.initVerify(publicKey)
        // Content is fed in as UTF-8 bytes, Kotlin's default for toByteArray.
        signature.update(content!!.toByteArray())
        return signature
    }
}
