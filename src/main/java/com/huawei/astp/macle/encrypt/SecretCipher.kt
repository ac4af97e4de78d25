/*
 * Encrypts and decrypts strings with AES-CBC under a work key that is cached in the workKey field
 * once resolved. The work key is stored in MaclePreference, encrypted by a RootKey built from four
 * parts: one from the host app's manifest meta-data and three salts kept in three other preference
 * stores. decrypt needs all of these to exist already and throws CryptoException otherwise, while
 * encrypt creates missing salts and a new work key and saves them. Both methods share keyKit and
 * workKey, so whichever runs first fills the cache that the other then reuses.
 */
package com.huawei.astp.macle.encrypt

import android.content.pm.PackageManager
import com.huawei.astp.macle.encrypt.aes.AesCbcCipher
import com.huawei.astp.macle.encrypt.utils.CryptoUtil
import com.huawei.astp.macle.encrypt.utils.RandomBytes
import com.huawei.astp.macle.encrypt.utils.RootKey
import com.huawei.astp.macle.prefs.CommonPreference
import com.huawei.astp.macle.prefs.ConstantPreference
import com.huawei.astp.macle.prefs.MaclePreference
import com.huawei.astp.macle.prefs.UtilPreference
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import java.io.UnsupportedEncodingException

/**
 * Preference key under which the encrypted work key is saved.
 */
private const val KEY_WORK = "Macle_SDK_Sec"
/**
 * Keys for the four root-key parts: the first is read from manifest meta-data, the other three
 * from separate preference stores.
 */
private const val KEY_MASK1EST = "first_str"
private const val KEY_MASK2SND = "sec_str"
private const val KEY_MASK3TRD = "trd_str"
private const val KEY_MASK4TH = "4th_str"

object SecretCipher {
    /**
     * Root key built on first need from the four parts; it stays null until then.
     */
    @JvmField
    var keyKit: RootKey? = null

    /**
     * Plain work key used by AES; an empty value means it is not yet resolved, so each call checks
     * storage again.
     */
    @JvmField
    var workKey: String = ""

    @Throws(CryptoException::class, UnsupportedEncodingException::class)
    fun decrypt(content: String): String? {
        // Only a call made while the cache is empty reads storage; later calls go straight to AES.
        if (workKey.isEmpty()) {
            if (keyKit == null) {
                val context = SdkInstanceHolder.getCurrentInstance().getHostContext().applicationContext
                val metaData =
                    context.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData

                val rkFirst = metaData.getString(KEY_MASK1EST) ?: ""
                val rkSap = ConstantPreference.getInstance()?.getString(KEY_MASK2SND, "") ?: ""
                val rkTrd = UtilPreference.getInstance()?.getString(KEY_MASK3TRD, "") ?: ""
                val rkFth = CommonPreference.getInstance()?.getString(KEY_MASK4TH, "") ?: ""

                // All four parts missing and only some missing are reported with separate
                // messages.
                if (rkFirst.isEmpty() && rkSap.isEmpty() && rkTrd.isEmpty() && rkFth.isEmpty()) {
                    throw CryptoException("decrypt kit all empty")
                } else if (rkFirst.isEmpty() || rkSap.isEmpty() || rkTrd.isEmpty() || rkFth.isEmpty()) {
                    throw CryptoException("decrypt read kit failed")
                }
                keyKit = RootKey.initWithSalt(
                    rkFirst,
                    rkSap,
                    rkTrd,
                    rkFth
                )
            }

            val workKeyString = MaclePreference.getInstance()?.getString(
                KEY_WORK,
                ""
            ) ?: ""
            if (workKeyString.isEmpty()) {
                throw CryptoException("decrypt workKey empty")
            }

            // A null result from CryptoUtil leaves workKey empty, so the next call repeats the
            // lookup.
            workKey = CryptoUtil.decrypt(workKeyString, keyKit!!) ?: ""
        }
        return AesCbcCipher.decrypt(content, workKey)
    }

    fun encrypt(content: String): String? {
        if (workKey.isEmpty()) {
            val workKeyString = MaclePreference.getInstance()?.getString(
                KEY_WORK,
                ""
            ) ?: ""
            // A stored work key is reused, once keyKit is built; a fresh one is generated and stored
            // only when none is stored or it no longer decrypts.
            if (workKeyString.isNotEmpty() && null != keyKit) {
                workKey = try { CryptoUtil.decrypt(workKeyString, keyKit!!) } catch (e: CryptoException) { "" }
            }
            if (workKey.isEmpty()) {
                // 初始化keyKit
                if (keyKit == null) {
                    val context = SdkInstanceHolder.getCurrentInstance().getHostContext().applicationContext
                    val metaData =
                    context.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData

                    val rkFirst = metaData.getString(KEY_MASK1EST) ?: ""
                    val rkSap = ConstantPreference.getInstance()?.getString(KEY_MASK2SND, "") ?: ""
                    val rkTrd = UtilPreference.getInstance()?.getString(KEY_MASK3TRD, "") ?: ""
                    val rkFth = CommonPreference.getInstance()?.getString(KEY_MASK4TH, "") ?: ""

                    // If any salt is already stored, salts are never regenerated; a partial set
                    // makes encrypt return an empty string without writing anything.
                    if (!rkSap.isEmpty() || !rkTrd.isEmpty() || !rkFth.isEmpty()) {
                        if (rkFirst.isEmpty() || rkSap.isEmpty() || rkTrd.isEmpty() || rkFth.isEmpty()) {
                            return ""
                        }
                        keyKit = RootKey.initWithSalt(
                            rkFirst,
                            rkSap,
                            rkTrd,
                            rkFth,
                        )
                    } else {
                        // No stored salts yet: generate new ones and persist them
                        val salt2 = RandomBytes.randomHex(32)
                        val salt3 = RandomBytes.randomHex(32)
                        val salt4 = RandomBytes.randomHex(32)
                        // An empty manifest part aborts before any salt is saved, so the
                        // preferences are left untouched.
                        if (rkFirst.isEmpty() || salt2.isEmpty() || salt3.isEmpty() || salt4.isEmpty()) {
                            return ""
                        }
                        keyKit = RootKey.initWithSalt(
                            rkFirst,
                            salt2,
                            salt3,
                            salt4,
                        )
                        ConstantPreference.getInstance()?.setString(KEY_MASK2SND, salt2)
                        UtilPreference.getInstance()?.setString(KEY_MASK3TRD, salt3)
                        CommonPreference.getInstance()?.setString(KEY_MASK4TH, salt4)
                    }
                }
                // Reached when keyKit was still null at the first attempt: the stored work key is
                // tried again with the root key just built, before any new key replaces it.
                if (workKeyString.isNotEmpty()) {
                    workKey = try { CryptoUtil.decrypt(workKeyString, keyKit!!) } catch (e: CryptoException) { "" }
                    if (workKey.isNotEmpty()) return AesCbcCipher.encrypt(content, workKey)
                }

                // 初始化秘钥
                workKey = RandomBytes.randomHex(32)
                // An empty random result aborts before anything is saved.
                if (workKey.isEmpty()) {
                    return ""
                }

                // The new work key replaces any stored one, encrypted under keyKit, so later
                // decrypt calls can recover it.
                MaclePreference.getInstance()?.saveString(
                    KEY_WORK,
                    CryptoUtil.encrypt(workKey, keyKit!!)
                )
            }
        }
        // Reached directly when workKey was already cached, or after a new key has been generated
        // and saved.
        return AesCbcCipher.encrypt(content, workKey)
    }
}
