/*
 * Drives WebAppService end to end. site serves a manifest and a 192-pixel icon over local HTTP,
 * install calls the service as the browser, answer taps a button in the confirmation the service
 * started, and Host.finishInstall plays the platform's commit. The tests check the codes that
 * reach the install callback and the notifications posted.
 */
package com.android.webapp.service

import android.app.Notification
import android.content.pm.PackageInstaller
import com.android.webapp.IWebAppService
import com.android.webapp.service.Host.await
import com.android.webapp.service.view.InstallConfirmActivity
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppServiceTest {
    /**
     * The icon's src is relative, so it resolves beside manifest.json to the icon.png that site
     * serves.
     */
    private val manifest = """{"name": "Demo", "start_url": "/app/", "icons": [
        {"src": "icon.png", "sizes": "192x192", "type": "image/png"}]}"""

    private fun site(manifestJson: String = manifest) =
        Host.serve(mapOf("manifest.json" to manifestJson.toByteArray(), "icon.png" to Host.png(192)))

    /** Binds the service as the browser and calls install(); the callback's results come back. */
    private fun install(url: String, service: IWebAppService = Host.bind()): MutableList<Pair<Int, String?>> {
        // addCaller also sets the calling uid; the default service is bound before this line runs.
        Host.addCaller(Host.BROWSER)
        return Host.install(service, url, "Fallback")
    }

    /** Opens the confirmation that the install started and taps [label] in it. */
    private fun answer(label: String) {
        // This is null until the service starts the confirmation, so await keeps idling the main
        // looper.
        val confirm = await("the confirmation") { shadowOf(Host.app).nextStartedActivity }
        Host.open(InstallConfirmActivity::class.java, confirm)
        Host.tap(label)
    }

    private fun titles() = Host.notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun installsAWebAppThatThePersonConfirms() {
        val results = install(site() + "manifest.json")
        answer("INSTALL")
        val installed = Host.finishInstall()!!
        // Success answers 0 with the package that the platform installed from the committed APK.
        assertEquals(0 to installed.packageName, await("the result") { results.firstOrNull() })
        val done = await("the success notification") {
            Host.notifications.allNotifications.singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Demo is installed" }
        }
        assertEquals(listOf("Launch"), done.actions.map { it.title })
    }

    @Test
    fun installWithTheFeatureOffAnswers8() {
        val results = install("http://127.0.0.1:1/manifest.json", Host.bind(featureOn = false))
        assertEquals(8 to null, await("the result") { results.firstOrNull() })
    }

    @Test
    fun refusesCallersThatAreNoBrowserOrNotOnePackageAndRepeatedRequests() {
        val service = Host.bind()
        // No activity handles browsable http links for this caller, so 3 is expected.
        Host.addCaller(Host.BROWSER, browser = false)
        assertEquals(3 to null, Host.install(service, "http://127.0.0.1:1/a.json", "A").first())
        // Two packages under the calling uid are expected to give 5.
        Host.addCaller(Host.BROWSER, "com.example.other")
        assertEquals(5 to null, Host.install(service, "http://127.0.0.1:1/a.json", "A").first())

        val url = site() + "manifest.json"
        val first = install(url, service)
        // The same URL again, while the first install waits for its confirmation, is expected to
        // give 4 at once.
        val second = Host.install(service, url, "Fallback")
        assertEquals(4 to null, await("the second result") { second.firstOrNull() })
        answer("CANCEL")
        assertEquals(6 to null, await("the first result") { first.firstOrNull() })
    }

    @Test
    fun failedInstallsAnswerTheirCodeAndPostAFailureNotification() {
        // The failures expected below are: 1 for a missing or unanswered manifest, 5 for a
        // manifest without icons, 6 for a declined confirmation, and 2 and 7 for the platform's
        // failure statuses.
        val notServed = install(site() + "absent.json")
        assertEquals(1 to null, await("the result") { notServed.firstOrNull() })
        // A site that accepts the connection and never answers.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val unanswered = install("http://127.0.0.1:${silent.localPort}/manifest.json")
        assertEquals(1 to null, await("the result") { unanswered.firstOrNull() })
        val noIcons = install(site("""{"name": "Bare"}""") + "manifest.json")
        assertEquals(5 to null, await("the result") { noIcons.firstOrNull() })

        val declined = install(site() + "manifest.json")
        answer("CANCEL")
        assertEquals(6 to null, await("the result") { declined.firstOrNull() })
        await("the cancelled notification") { titles().find { it == "Installation of Demo was cancelled" } }

        for ((status, code) in listOf(PackageInstaller.STATUS_FAILURE to 2, PackageInstaller.STATUS_FAILURE_BLOCKED to 7)) {
            val results = install(site() + "manifest.json")
            answer("INSTALL")
            Host.finishInstall(status, "refused")
            assertEquals(code to null, await("the result") { results.firstOrNull() })
        }
        // Five failure notifications are expected: the missing manifest, the unanswered manifest,
        // the missing icons and the two platform failures; the declined install's notification has
        // another title.
        val failed = await("the failure notifications") {
            Host.notifications.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("could not be installed") }
                .takeIf { it.size == 5 }
        }
        // Each of them offers Details, then Got it.
        failed.forEach { assertEquals(listOf("Details", "Got it"), it.actions.map { action -> action.title }) }
    }
}
