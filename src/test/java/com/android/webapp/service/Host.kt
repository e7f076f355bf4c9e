package com.android.webapp.service

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.internal.apk.AndroidBinXmlParser
import com.android.apksig.util.DataSource
import com.android.apksig.util.DataSources
import com.android.webapp.IWebAppInstallCallback
import com.android.webapp.IWebAppQueryCallback
import com.android.webapp.IWebAppService
import com.google.android.webapp.service.R
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The host's part, as shared/JOBS.md gives it, for the start and the tests: Android's binding of
 * WebAppService, the device setting, the calling browser, the person at the dialogs and the
 * package installer's platform side.
 */
object Host {
    const val BROWSER = "com.example.browser"
    const val BROWSER_UID = 10123

    val app: Application get() = RuntimeEnvironment.getApplication()
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Sets enable_webapp_minter, creates and binds WebAppService as Android does. */
    fun bind(featureOn: Boolean = true): IWebAppService {
        Settings.Global.putInt(app.contentResolver, "enable_webapp_minter", if (featureOn) 1 else 0)
        val service = Robolectric.buildService(WebAppService::class.java).create().get()
        return IWebAppService.Stub.asInterface(service.onBind(Intent(app, WebAppService::class.java)))
    }

    /** Maps the calling uid to [packages]; each one gets an activity for browsable http links. */
    fun addCaller(vararg packages: String, browser: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        for (name in packages) {
            pm.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    nonLocalizedLabel = "Example Browser"
                    uid = BROWSER_UID
                }
            })
        }
        pm.setPackagesForUid(BROWSER_UID, *packages)
        if (browser) {
            val probe = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("http:"))
            val resolveInfo = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = packages[0]; name = "Main" }
            }
            pm.addResolveInfoForIntent(probe, resolveInfo)
        }
        ShadowBinder.setCallingUid(BROWSER_UID)
    }

    /** Calls install() as the browser does; the results arrive in the returned list. */
    fun install(service: IWebAppService, manifestUrl: String, appName: String): MutableList<Pair<Int, String?>> {
        val results = java.util.Collections.synchronizedList(mutableListOf<Pair<Int, String?>>())
        service.install(manifestUrl, appName, object : IWebAppInstallCallback.Stub() {
            override fun onInstallResult(resultCode: Int, packageName: String?) {
                results += resultCode to packageName
            }
        })
        return results
    }

    fun query(service: IWebAppService, packageName: String): Int {
        var result: Int? = null
        service.queryPackage(packageName, object : IWebAppQueryCallback.Stub() {
            override fun onQueryResult(resultCode: Int) { result = resultCode }
        })
        return await("the query result") { result }
    }

    /** Runs the main looper until [value] gives something, while the installer works. */
    fun <T> await(what: String, timeoutMillis: Long = 120_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The activity that the service or a notification started, brought up as Android would. */
    fun <A : android.app.Activity> open(type: Class<A>, intent: Intent): A {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The texts and click actions of the dialog last shown, through Compose's semantics. */
    fun dialogNodes(): List<SemanticsNode> {
        fun rootOf(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group ->
                (0 until group.childCount).firstNotNullOfOrNull { rootOf(group.getChildAt(it)) }
            }
        val root = rootOf(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { nodes += node; node.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return nodes
    }

    fun dialogTexts(): List<String> =
        dialogNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps the dialog's button labelled [label]. */
    fun tap(label: String) {
        dialogNodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                node.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The platform's side of a committed session, as Android plays it: it reads the APK that the
     * session was given, installs the package that it describes when [status] is a success, and
     * fires the commit's IntentSender with the session id, status and message.
     */
    fun finishInstall(status: Int = PackageInstaller.STATUS_SUCCESS, message: String? = null): PackageInfo? {
        val sender = await("the package installer's commit") { PlatformSession.committed }
        PlatformSession.committed = null
        val sessionId = app.packageManager.packageInstaller.allSessions.maxOf { it.sessionId }
        val installed = if (status == PackageInstaller.STATUS_SUCCESS) installApk(PlatformSession.apk.toByteArray()) else null
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        sender.sendIntent(app, 0, result, null, null)
        return installed
    }

    /**
     * Installs the package that [apk] describes, with its signer and launcher activities, into the
     * host's package manager, as the platform does once it has checked the APK's signature.
     */
    fun installApk(apk: ByteArray): PackageInfo {
        val source = DataSources.asDataSource(ByteBuffer.wrap(apk))
        val signer = ApkVerifier.Builder(source).build().verify().signerCertificates.first()
        val info = PackageInfo().apply { applicationInfo = ApplicationInfo() }
        val launchers = mutableListOf<String>()
        var activity = ""
        for ((attribute, value) in manifestAttributes(source)) {
            when (attribute) {
                "manifest/package" -> info.packageName = value
                "application/label" -> info.applicationInfo!!.nonLocalizedLabel = value
                "activity/name" -> activity = value
                "category/name" -> if (value == Intent.CATEGORY_LAUNCHER) launchers += activity
            }
        }
        info.applicationInfo!!.packageName = info.packageName
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer.encoded))) }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(info)
        for (name in launchers) {
            val component = ComponentName(info.packageName, name)
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(
                component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
        return info
    }

    /** The string attributes of an APK's binary manifest, in order, as "element/attribute" to value. */
    fun manifestAttributes(apk: DataSource): List<Pair<String, String>> {
        val manifest = AndroidBinXmlParser(ApkUtils.getAndroidManifest(apk))
        val attributes = mutableListOf<Pair<String, String>>()
        while (manifest.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
            if (manifest.eventType != AndroidBinXmlParser.EVENT_START_ELEMENT) continue
            for (i in 0 until manifest.attributeCount) {
                attributes += manifest.name + "/" + manifest.getAttributeName(i) to manifest.getAttributeStringValue(i)
            }
        }
        return attributes
    }

    /** The certificate of the service's own key, from res/raw/keystore. */
    fun serviceCertificate(): ByteArray {
        val keyStore = KeyStore.getInstance("PKCS12")
        app.resources.openRawResource(R.raw.keystore)
            .use { keyStore.load(it, "webapp-minter".toCharArray()) }
        return keyStore.getCertificate("webapp").encoded
    }

    /** A plain PNG of [size] pixels a side, as a site serves its icons. */
    fun png(size: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Serves [files] (path to bytes) on 127.0.0.1; the base URL ends with a slash. */
    fun serve(files: Map<String, ByteArray>): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path.removePrefix("/")]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }
}

/** Keeps what is written to an install session, which Robolectric's own session drops. */
@Implements(PackageInstaller.Session::class)
class PlatformSession : ShadowPackageInstaller.ShadowSession() {
    companion object {
        val apk = ByteArrayOutputStream()
        @Volatile var committed: IntentSender? = null
    }

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        apk.also { it.reset() }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
    }
}
