/*
 * Runs one install against the manifest URL given in the system properties and prints what each
 * side sees: the browser's calls, the dialogs, the platform's install with the signer's digest,
 * the queries and the person's taps on the notification. step wraps Host.await so that each poll
 * prints new or changed notifications. showDialog prints a dialog's texts and saves it as a PNG
 * once it has a size.
 */
package com.android.webapp.service

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.android.webapp.service.view.InstallConfirmActivity
import com.android.webapp.service.view.InstallErrorActivity
import java.io.File
import java.security.MessageDigest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: runs WebAppService under Robolectric and plays the browser, the person and the
 * platform around it, printing what each of them sees. Run by the README's start command:
 * webapp.manifest (the manifest URL), webapp.name (the app name that the browser passes),
 * webapp.answer (install or cancel), webapp.query (more package names to query, comma-separated)
 * and webapp.tap (failure notification actions to tap, comma-separated: Details, Got it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebAppStart {
    /**
     * The last line printed for each notification id.
     */
    private val seen = mutableMapOf<Int, String>()
    private var dialogs = 0

    /** Prints each notification posted since the last call: its title and its actions' titles. */
    private fun printNotifications() {
        for ((id, notification) in Host.notifications.activeNotifications.map { it.id to it.notification }) {
            val line = "notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}" +
                (notification.actions?.joinToString(prefix = " [actions: ", postfix = "]") { it.title } ?: "")
            // put returns the old line, so a notification prints again only when its title or
            // actions change.
            if (seen.put(id, line) != line) println(line)
        }
    }

    private fun <T> step(what: String, value: () -> T?): T = Host.await(what) { printNotifications(); value() }

    private fun showDialog(): List<String> {
        val texts = Host.dialogTexts()
        println("dialog: " + texts.joinToString(" | "))
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        // Bitmap.createBitmap rejects a zero width or height, so a dialog that is not laid out yet
        // is only printed.
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Files are numbered dialog-1.png, dialog-2.png and so on under target/start, which is
            // created on first use.
            val file = File("target/start/dialog-${++dialogs}.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("dialog saved: ${file.path}")
        }
        return texts
    }

    @Test
    fun start() {
        val manifestUrl = System.getProperty("webapp.manifest") ?: error("Give -Dwebapp.manifest=<URL>")
        val service = Host.bind()
        Host.addCaller(Host.BROWSER)
        println("install($manifestUrl, ${System.getProperty("webapp.name", "Web app")})")
        val results = Host.install(service, manifestUrl, System.getProperty("webapp.name", "Web app"))
        val confirm = step("the confirmation or the result") {
            // An install that fails before confirming starts no activity; an Intent without a
            // component then ends the wait and skips the confirmation.
            shadowOf(Host.app).nextStartedActivity ?: if (results.isNotEmpty()) Intent() else null
        }
        if (confirm.component != null) {
            Host.open(InstallConfirmActivity::class.java, confirm)
            showDialog()
            val install = System.getProperty("webapp.answer", "install") == "install"
            println("the person taps " + if (install) "INSTALL" else "CANCEL")
            Host.tap(if (install) "INSTALL" else "CANCEL")
            // The wait gives true once the session is committed and false if a result came first,
            // so a failure after INSTALL skips finishInstall.
            if (install && step("the package install or the result") {
                    PlatformSession.committed?.let { true } ?: results.firstOrNull()?.let { false }
                }) {
                val info = Host.finishInstall()!!
                val signer = info.signingInfo!!.apkContentsSigners[0].toByteArray()
                // The SHA-256 of the installed APK's signer certificate, printed as lowercase hex.
                val digest = MessageDigest.getInstance("SHA-256").digest(signer).joinToString("") { "%02x".format(it) }
                println("package installer: ${info.packageName}, label ${info.applicationInfo!!.nonLocalizedLabel}, signer SHA-256 $digest")
            }
        }
        val (code, packageName) = step("the install result") { results.firstOrNull() }
        println("onInstallResult($code, $packageName)")
        // Waits for a notification without FLAG_ONGOING_EVENT before the last print.
        step("the last notification") {
            Host.notifications.allNotifications.firstOrNull { it.flags and Notification.FLAG_ONGOING_EVENT == 0 }
        }
        printNotifications()
        // The installed package comes first when there is one, then the names from webapp.query,
        // each trimmed when queried.
        val queries = listOfNotNull(packageName) +
            System.getProperty("webapp.query", "").split(",").filter { it.isNotBlank() }
        for (name in queries) println("queryPackage($name) -> onQueryResult(${Host.query(service, name.trim())})")
        for (tap in System.getProperty("webapp.tap", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            // Each tap acts on the first active notification; its id is kept to check afterwards
            // whether the notification went away.
            val (id, notification) = Host.notifications.activeNotifications.map { it.id to it.notification }.first()
            val action = notification.actions?.firstOrNull { it.title == tap }
            if (action == null) { println("no action $tap on the notification"); continue }
            println("the person taps $tap")
            action.actionIntent.send()
            // A value that is there at once makes await idle the main looper a single time, which
            // delivers what the action sent.
            Host.await("the action") { true }
            val started = shadowOf(Host.app).nextStartedActivity
            // An action that started an activity is shown as InstallErrorActivity and closed with
            // OK; otherwise, the notification is checked for whether it was cancelled.
            if (started != null) {
                val activity = Host.open(InstallErrorActivity::class.java, started)
                showDialog()
                Host.tap(Host.app.getString(android.R.string.ok))
                println("the person taps OK; the dialog " + if (activity.isFinishing) "is closed" else "stays")
            } else {
                val gone = Host.notifications.activeNotifications.none { it.id == id }
                println("the notification is " + if (gone) "gone" else "still there")
            }
        }
    }
}
