/*
 * Tests the two actions on the failure notification: failedInstall makes an install fail and
 * returns its new notification, and action picks an action's PendingIntent by its title. Details
 * must open InstallErrorActivity with the failure message, and OK must close it; Got it must
 * cancel only its own notification.
 */
package com.android.webapp.service

import android.app.Notification
import android.service.notification.StatusBarNotification
import com.android.webapp.service.Host.await
import com.android.webapp.service.view.InstallErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    /**
     * Ids already returned by failedInstall, so a second call waits for a new notification instead
     * of returning the first one again.
     */
    private val seen = mutableSetOf<Int>()

    /** A failed install (its manifest is not served) and the failure notification that it posts. */
    private fun failedInstall(): StatusBarNotification {
        Host.addCaller(Host.BROWSER)
        // The empty file map makes the server answer 404 for manifest.json, so fetching the
        // manifest fails.
        val url = Host.serve(emptyMap()) + "manifest.json"
        val results = Host.install(Host.bind(), url, "Site")
        await("the result") { results.firstOrNull() }
        return await("the failure notification") {
            Host.notifications.activeNotifications.firstOrNull {
                it.id !in seen && it.notification.extras.getString(Notification.EXTRA_TITLE) == "Site could not be installed"
            }
        }.also { seen += it.id }
    }

    private fun action(notification: StatusBarNotification, title: String) =
        notification.notification.actions.first { it.title == title }.actionIntent

    @Test
    fun detailsShowsTheFailureMessageUntilOk() {
        action(failedInstall(), "Details").send()
        val started = await("the details activity") { shadowOf(Host.app).nextStartedActivity }
        val activity = Host.open(InstallErrorActivity::class.java, started)
        assertEquals(listOf("Could not install the web app", "Failed to fetch and parse manifest", "OK"), Host.dialogTexts())
        Host.tap("OK")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gotItCancelsThatNotificationAlone() {
        val first = failedInstall()
        val second = failedInstall()
        action(first, "Got it").send()
        // takeIf turns false into null, so await keeps idling the looper until that notification
        // is gone.
        await("the cancel") { Host.notifications.activeNotifications.none { it.id == first.id }.takeIf { it } }
        assertEquals(listOf(second.id), Host.notifications.activeNotifications.map { it.id })
    }
}
