package com.android.webapp.service.minter

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import com.android.apksig.ApkSigner
import com.android.webapp.service.QueryResult
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * The service's own signing key, read from a PKCS12 keystore. It signs every minted APK, and a
 * package counts as one of the service's when it is signed with this key's certificate.
 */
class ApkKeyStore(keyStoreStream: InputStream) {
    companion object {
        private const val TAG = "ApkKeyStore"
        private const val KEY_ALIAS = "webapp"
        private val PASSWORD = "webapp-minter".toCharArray()
    }

    private val privateKey: PrivateKey
    private val certificate: X509Certificate

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreStream.use { keyStore.load(it, PASSWORD) }
        privateKey = keyStore.getKey(KEY_ALIAS, PASSWORD) as PrivateKey
        certificate = keyStore.getCertificate(KEY_ALIAS) as X509Certificate
    }

    /** Signs unsignedApk (APK signature schemes v2 and v3) into workingDir; null on failure. */
    fun signApk(workingDir: File, unsignedApk: File): File? {
        val signedApk = File(workingDir, "signed.apk")
        return try {
            val signerConfig =
                ApkSigner.SignerConfig.Builder(KEY_ALIAS, privateKey, listOf(certificate)).build()
            ApkSigner.Builder(listOf(signerConfig))
                .setInputApk(unsignedApk)
                .setOutputApk(signedApk)
                .setMinSdkVersion(26)
                .setV1SigningEnabled(false)
                .build()
                .sign()
            signedApk
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sign $unsignedApk", e)
            null
        }
    }

    /** 0 when packageName is installed for userId and signed with this key, 1 otherwise. */
    fun queryPackage(packageManager: PackageManager, packageName: String, userId: Int): QueryResult {
        val packageInfo = try {
            packageManager.getPackageInfoAsUser(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES, userId
            ) as PackageInfo
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        val signers = packageInfo.signingInfo?.apkContentsSigners ?: return 1
        return if (signers.any { it.toByteArray().contentEquals(certificate.encoded) }) 0 else 1
    }
}
