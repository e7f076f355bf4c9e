/*
 * Tests WebAppInstaller.generateApkInfo on an empty manifest and on one with relative URLs and
 * icons. It also tests that PackageManagerReceiver forwards the platform's confirmation and
 * resumes a waiting session at most once.
 */
package com.android.webapp.service

import android.content.Intent
import android.content.pm.PackageInstaller
import com.android.webapp.IWebAppInstallCallback
import com.android.webapp.service.model.InstallRequest
import com.android.webapp.service.model.PwaManifest
import com.android.webapp.service.model.PwaManifestIcon
import java.security.MessageDigest
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppInstallerTest {
    private val manifestUrl = "https://example.com/app/manifest.json"
    /**
     * The fallback name holds an ampersand and double quotes, so appName's escaping shows in the
     * result.
     */
    private val request = InstallRequest(
        10123, "com.example.browser", "Browser", manifestUrl, "Fallback & \"Co\"",
        object : IWebAppInstallCallback.Stub() {
            override fun onInstallResult(resultCode: Int, packageName: String?) {}
        },
    )

    @Test
    fun generateApkInfoFallsBackForWhatTheManifestLacks() {
        val info = WebAppInstaller.generateApkInfo(request, PwaManifest())
        // With no name in the manifest, the fallback is used, escaped as XML entities.
        assertEquals("Fallback &amp; &quot;Co&quot;", info.appName)
        assertEquals("https://example.com/", info.startUrl)
        assertEquals("example.com", info.hostName)
        assertEquals(listOf("#bababa", "#ff303f9f", "#ff00ff00", "#ff303f9f", "#ffff0000", "any"),
            listOf(info.backgroundColor, info.themeColor, info.themeColorDark, info.navigationColor,
                info.navigationColorDark, info.orientation))
        assertFalse(info.displayModeFullscreen || info.displayModeFullscreenSticky || info.displayModeMinimalUi || info.displayModeBrowser)
        assertTrue(info.icons.isEmpty())
        // With both given, shortName wins over name.
        assertEquals("Short", WebAppInstaller.generateApkInfo(request, PwaManifest(name = "Long", shortName = "Short")).appName)
    }

    @Test
    fun generateApkInfoResolvesUrlsParsesSizesAndNamesThePackage() {
        val info = WebAppInstaller.generateApkInfo(request, PwaManifest(
            startUrl = "start?x=1", display = "fullscreen",
            icons = listOf(
                PwaManifestIcon("icons/a.png", sizes = "48x48 96x96 any 48xabc 10X10", purpose = "maskable monochrome"),
                PwaManifestIcon("https://cdn.example.net/b.png"),
            ),
        ))
        assertEquals("https://example.com/app/start?x=1", info.startUrl)
        assertTrue(info.displayModeFullscreen)
        val (first, second) = info.icons
        assertEquals("https://example.com/app/icons/a.png", first.src)
        // Of "48x48 96x96 any 48xabc 10X10", only the two pairs of numbers joined by a lowercase x
        // are kept; any, 48xabc and 10X10 are dropped.
        assertEquals(listOf(48 to 48, 96 to 96), first.sizes)
        assertEquals(setOf("maskable", "monochrome"), first.purpose)
        assertEquals("https://cdn.example.net/b.png", second.src)
        // An icon without a purpose gets an empty set.
        assertEquals(emptySet<String>(), second.purpose)

        // The expected package name is com.android.webapp plus the lowercase hex SHA-256 of the
        // calling package followed by the manifest URL, so another caller installing the same URL
        // gets another package.
        val hash = MessageDigest.getInstance("SHA-256").digest(("com.example.browser" + manifestUrl).toByteArray())
        assertEquals("com.android.webapp" + hash.joinToString("") { "%02x".format(it) }, info.packageName)
        val otherCaller = WebAppInstaller.generateApkInfo(request.copy(callingPackage = "com.example.other"), PwaManifest())
        assertFalse(otherCaller.packageName == info.packageName)
    }

    @Test
    fun packageManagerReceiverShowsThePlatformsConfirmationThenResumesASessionAtMostOnce() {
        val resumed = mutableListOf<Any?>()
        // A fake continuation for session 42 that records every value it is resumed with.
        InstallContinuationManager.pmContinuations[42] = object : Continuation<Pair<Int, String?>> {
            override val context = EmptyCoroutineContext
            override fun resumeWith(result: Result<Pair<Int, String?>>) { resumed += result.getOrNull() }
        }
        val result = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, 42)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no")
        // An intent without a session id or status must start nothing and resume nothing.
        PackageManagerReceiver().onReceive(Host.app, Intent())
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action starts the intent from EXTRA_INTENT and leaves the continuation
        // waiting.
        PackageManagerReceiver().onReceive(Host.app, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, 42)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(Host.app).nextStartedActivity.action)
        assertTrue(resumed.isEmpty())
        PackageManagerReceiver().onReceive(Host.app, result)
        // The final status arrives twice, yet only one resumed value is expected.
        PackageManagerReceiver().onReceive(Host.app, result)
        assertEquals(listOf(PackageInstaller.STATUS_FAILURE to "no"), resumed)
    }
}
