package com.welrinix.cards.utils.sms

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Base64
import timber.log.Timber
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Computes the app hash that the SMS Retriever API expects at the end of a verification SMS:
 * the first 11 Base64 characters of SHA-256("<package name> <signing certificate>") cut to 9 bytes.
 */
class AppSignatureHelper(context: Context) : ContextWrapper(context) {

    companion object {
        private const val HASH_TYPE = "SHA-256"
        private const val NUM_HASHED_BYTES = 9
        private const val NUM_BASE64_CHAR = 11
    }

    /**
     * One hash per signing certificate of this package; empty when the package cannot be found.
     */
    @Suppress("DEPRECATION")
    fun getAppSignatures(): List<String> {
        val appCodes = ArrayList<String>()
        try {
            val packageName = packageName
            val signatures = packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                .signatures ?: emptyArray()
            for (signature in signatures) {
                hash(packageName, signature.toCharsString())?.let { appCodes.add(it) }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e, "Unable to find package to obtain hash.")
        }
        return appCodes
    }

    private fun hash(packageName: String, signature: String): String? {
        val appInfo = "$packageName $signature"
        return try {
            val messageDigest = MessageDigest.getInstance(HASH_TYPE)
            messageDigest.update(appInfo.toByteArray(StandardCharsets.UTF_8))
            val hashSignature = messageDigest.digest().copyOfRange(0, NUM_HASHED_BYTES)
            Base64.encodeToString(hashSignature, Base64.NO_PADDING or Base64.NO_WRAP)
                .substring(0, NUM_BASE64_CHAR)
                .also { Timber.d("pkg: $packageName -- hash: $it") }
        } catch (e: NoSuchAlgorithmException) {
            Timber.e(e, "hash:NoSuchAlgorithm")
            null
        }
    }
}
