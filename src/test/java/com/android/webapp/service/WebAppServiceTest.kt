package com.android.webapp.service

import android.app.Notification
import com.android.webapp.service.Host.await
import com.android.webapp.service.view.InstallConfirmActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppServiceTest {
    private fun png(size: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private val manifest = """{"name": "Demo", "start_url": "/app/", "icons": [
        {"src": "icon.png", "sizes": "192x192", "type": "image/png"}]}"""

    @Test
    fun installsAWebAppThatThePersonConfirms() {
        val base = Host.serve(mapOf("manifest.json" to manifest.toByteArray(), "icon.png" to png(192)))
        val service = Host.bind()
        Host.addCaller(Host.BROWSER)
        val results = Host.install(service, base + "manifest.json", "Fallback")
        val confirm = await("the confirmation") { shadowOf(Host.app).nextStartedActivity }
        Host.open(InstallConfirmActivity::class.java, confirm)
        Host.tap("INSTALL")
        val installed = Host.finishInstall()!!
        assertEquals(0 to installed.packageName, await("the result") { results.firstOrNull() })
        val done = await("the success notification") {
            Host.notifications.allNotifications.singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Demo is installed" }
        }
        assertEquals(listOf("Launch"), done.actions.map { it.title })
    }

    @Test
    fun installWithTheFeatureOffAnswers8() {
        val service = Host.bind(featureOn = false)
        Host.addCaller(Host.BROWSER)
        val results = Host.install(service, "http://127.0.0.1:1/manifest.json", "App")
        assertEquals(8 to null, await("the result") { results.firstOrNull() })
    }
}
