/*
 * Robolectric tests for ApkMinter that build an ApkInfo from a sample install request and a
 * manifest with one plain and one maskable icon. Each test lays out a temporary working directory
 * with launcher icons and then mints an APK using a keystore read from a raw resource. The
 * resulting APK is checked for its signer certificate, its manifest attribute values, and whether
 * it includes an adaptive icon. Reusing a working directory is expected to make minting return
 * null.
 */
package com.android.webapp.service.minter

import com.android.apksig.ApkVerifier
import com.android.apksig.util.DataSources
import com.android.webapp.IWebAppInstallCallback
import com.android.webapp.service.Host
import com.android.webapp.service.WebAppInstaller
import com.android.webapp.service.model.InstallRequest
import com.android.webapp.service.model.PwaManifest
import com.android.webapp.service.model.PwaManifestIcon
import com.google.android.webapp.service.R
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkMinterTest {
    private val request = InstallRequest(
        10123, "com.example.browser", "Browser", "https://example.com/app/manifest.json", "Fallback",
        object : IWebAppInstallCallback.Stub() {
            override fun onInstallResult(resultCode: Int, packageName: String?) {}
        },
    )
    /**
     * The manifest gives a relative start URL, and the first test expects it to appear in the APK
     * resolved against the manifest URL's directory.
     */
    private val apkInfo = WebAppInstaller.generateApkInfo(
        request,
        PwaManifest(
            name = "Demo", startUrl = "start",
            icons = listOf(
                PwaManifestIcon("icon.png", "image/png", "192x192"),
                PwaManifestIcon("mask.png", "image/png", "192x192", "maskable"),
            ),
        ),
    )

    /** A working directory whose icons lie as downloadIcons leaves them. */
    private fun workingDir(foreground: Boolean): File {
        // Every call creates a new temporary directory, so a minting run only sees files left by
        // an earlier one when a test reuses the same directory.
        val dir = Files.createTempDirectory("mint").toFile()
        val mipmap = File(dir, "icons/res/mipmap-xxxhdpi").apply { mkdirs() }
        File(mipmap, "ic_launcher.png").writeBytes(Host.png(192))
        // Leaving out the foreground image is the case where the APK must have no anydpi entries.
        if (foreground) File(mipmap, "ic_launcher_foreground.png").writeBytes(Host.png(192))
        return dir
    }

    private fun mint(dir: File): File? = runBlocking {
        ApkMinter(ApkKeyStore(Host.app.resources.openRawResource(R.raw.keystore)), dir, apkInfo).mintApk()
    }

    @Test
    fun mintsAnApkSignedWithTheServiceKey() {
        val apk = mint(workingDir(foreground = true))!!
        val verified = ApkVerifier.Builder(apk).build().verify()
        assertTrue(verified.isVerified)
        // single() fails the test if the APK carries anything other than exactly one signer
        // certificate.
        assertArrayEquals(Host.serviceCertificate(), verified.signerCertificates.single().encoded)

        // Only the second element of each pair, the attribute value, is compared, so the position
        // of a value in the manifest does not matter.
        val values = Host.manifestAttributes(DataSources.asDataSource(RandomAccessFile(apk, "r"))).map { it.second }
        assertTrue(values.containsAll(listOf(apkInfo.packageName, "Demo", "https://example.com/app/start")))
    }

    @Test
    fun adaptiveIconOnlyWithAForegroundAndNullWhenAStepFails() {
        // An adaptive icon counts as present when any zip entry name contains "anydpi".
        fun adaptive(apk: File) = ZipFile(apk).use { zip -> zip.entries().asSequence().any { "anydpi" in it.name } }
        assertTrue(adaptive(mint(workingDir(foreground = true))!!))
        val dir = workingDir(foreground = false)
        assertEquals(false, adaptive(mint(dir)!!))
        // A working directory used twice still holds the first unpacked template.
        assertNull(mint(dir))
    }
}
