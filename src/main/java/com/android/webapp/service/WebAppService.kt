/*
 * Runs a bound Android service that takes web app install and package query requests over an AIDL
 * binder and answers each through a numeric result code on the caller's callback. install checks a
 * global settings flag, maps the caller's UID to exactly one package and requires that package to
 * handle browsable http links. It then wraps the call in an InstallRequest and enqueues it on the
 * installer from lifecycleScope within a 10-second limit. queryPackage checks the same flag and
 * asks the installer under the same limit. Lifecycle events are forwarded to a
 * ServiceLifecycleDispatcher so lifecycleScope works, and onDestroy cancels installerScope and
 * ends the process.
 */
package com.android.webapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.UserHandle
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.lifecycle.lifecycleScope
import com.android.webapp.IWebAppInstallCallback
import com.android.webapp.IWebAppQueryCallback
import com.android.webapp.IWebAppService
import com.android.webapp.service.minter.ApkKeyStore
import com.android.webapp.service.model.InstallRequest
import com.google.android.webapp.service.R
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The service that provides the implementation of the [IWebAppService] AIDL interface.
 *
 * It receives install requests via AIDL, validates the calling app, wraps the request in an
 * [InstallRequest] object and hands it to a lazily created [WebAppInstaller] instance.
 */
class WebAppService : Service(), LifecycleOwner {

    /**
     * Boilerplate to handle the lifecycle of the Service
     */
    private val dispatcher = ServiceLifecycleDispatcher(this)

    /**
     * The scope to which the service and installer are launched on.
     */
    val installerScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Built on first access, which is the first enqueueRequest or queryPackage call, so the
     * notification channel and the queue consumer only come into existence once a caller reaches
     * the installer.
     */
    val installer: WebAppInstaller by lazy {
        WebAppInstaller().apply {
            service = this@WebAppService
            context = applicationContext
            installRequests = mutableSetOf<InstallRequest>()
            mutex = Mutex()
            // Buffers up to 1000 pending requests; a suspending send on a full channel waits until
            // processQueue takes one.
            processingChannel = Channel<InstallRequest>(1000)
            // Wrapped in Lazy so the raw keystore resource is opened and parsed only when the key
            // store is first read.
            keyStore = lazy {
                ApkKeyStore(context.resources.openRawResource(R.raw.keystore))
            }
            notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The receiver of with is the localized channel name, and "web_app_installation" is
            // the channel id.
            with(context.getString(R.string.notification_channel_name)) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        "web_app_installation",
                        this,
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }

            // Launched after every field above is assigned, so processQueue never sees them unset;
            // the SupervisorJob keeps a failure here from cancelling other children of
            // installerScope.
            installerScope.launch {
                processQueue()
            }
        }
    }


    /**
     * Binder implementation of the AIDL interface.
     */
    private val mBinder: IWebAppService.Stub = object : IWebAppService.Stub() {
        override fun install(manifestUrl: String, appName: String, callback: IWebAppInstallCallback) {
            // Read before clearCallingIdentity, because after clearing, getCallingUid returns this
            // service's own UID.
            val callingUid = Binder.getCallingUid()
            val pm = this@WebAppService.applicationContext.packageManager

            // Later settings and package manager calls run as this service, so the identity must
            // be restored on every exit path.
            val ident = Binder.clearCallingIdentity()
            // Is the feature flag set?
            val featureEnabled = Settings.Global.getInt(
                this@WebAppService.contentResolver,
                "enable_webapp_minter",
                0
            ) == 1
            // This return sits outside the try, so it restores identity itself; the returns inside
            // the try rely on the finally block. A missing setting reads as 0, meaning disabled,
            // and reports code 8.
            if (!featureEnabled) {
                callback.onInstallResult(8, null)
                Binder.restoreCallingIdentity(ident)
                return
            }
            try {
                val packages = pm.getPackagesForUid(callingUid)
                // A null result means the UID is unknown, and several packages mean a shared UID;
                // both report code 5 because no single caller can be named.
                if (packages == null || packages.size != 1) {
                    Log.e(
                        TAG,
                        "Calling UID $callingUid does not map to a single package: $packages"
                    )
                    callback.onInstallResult(5, null)
                    return
                }

                val callingPackage = packages[0]
                val callingAppInfo =
                    pm.getApplicationInfo(callingPackage, PackageManager.ApplicationInfoFlags.of(0))
                val callingAppName = pm.getApplicationLabel(callingAppInfo)
                Log.d(TAG, "Calling UID: $callingUid Package: $callingPackage Name: $callingAppName")

                // Check that the calling app can act as a browser
                val browserProbeIntent = Intent(Intent.ACTION_VIEW).apply {
                    // The probe is a VIEW intent with the BROWSABLE category and a bare http URI,
                    // so only activities that open web links match.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    data = Uri.parse("http:")
                }

                // MATCH_ALL makes the query list every matching activity, not just the default
                // handler, so any installed browser qualifies.
                val browserApps = pm.queryIntentActivities(
                    browserProbeIntent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
                )
                val isBrowser = browserApps.any { it.activityInfo.packageName == callingPackage }

                if (!isBrowser) {
                    Log.e(
                        TAG,
                        "The calling app $callingPackage is not eligible to be a browser."
                    )
                    callback.onInstallResult(3, null)
                    return
                }

                val request = InstallRequest(
                    callingUid = callingUid,
                    callingPackage = callingPackage,
                    callingAppName = callingAppName,
                    appName = appName,
                    manifestUrl = manifestUrl,
                    callback = callback
                )

                // Enqueueing runs on lifecycleScope, so this binder call returns at once and the
                // callback is fired asynchronously.
                this@WebAppService.lifecycleScope.launch {
                    // The result is null on timeout (code 2), false when the installer refuses the
                    // request (code 4), and true when it is queued, in which case nothing is
                    // reported here.
                    val operationResult = withTimeoutOrNull(10.seconds) {
                        installer.enqueueRequest(request)
                    }

                    if (operationResult != null) {
                        // false means the request could not be queued
                        if (!operationResult) {
                            callback.onInstallResult(4, null)
                        }
                    } else {
                        Log.e(TAG, "Timed out enqueuing install request $request")
                        callback.onInstallResult(2, null)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(
                    TAG,
                    "Failed to get calling app info for UID $callingUid",
                    e
                )
                callback.onInstallResult(5, null)
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "Failed to check browser eligibility for UID $callingUid.",
                    e
                )
                callback.onInstallResult(2, null)
            } finally {
                Binder.restoreCallingIdentity(ident)
            }
        }

        override fun queryPackage(packageName: String, callback: IWebAppQueryCallback) {
            // Captured on the binder thread, because inside the coroutine the calling UID no
            // longer belongs to the caller.
            val callingUid = Binder.getCallingUid()
            this@WebAppService.lifecycleScope.launch {
                val resultCode = withTimeoutOrNull(10.seconds) {
                    // Identity is cleared inside the timed block, on the coroutine's thread, and
                    // restored in finally or before the early return.
                    val token = Binder.clearCallingIdentity()
                    // Is the feature flag set?
                    val featureEnabled = Settings.Global.getInt(
                        this@WebAppService.contentResolver,
                        "enable_webapp_minter",
                        0
                    ) == 1
                    if (!featureEnabled) {
                        Binder.restoreCallingIdentity(token)
                        // A disabled flag reports 4 here, while install reports 8 for the same
                        // condition.
                        return@withTimeoutOrNull 4
                    }

                    try {
                        // The try/catch is the block's value, so an exception from queryPackage
                        // becomes result code 2. UserHandle.getUserId takes the user id from the
                        // caller's UID.
                        installer.queryPackage(packageName, UserHandle.getUserId(callingUid))
                    } catch (e: Exception) {
                        Log.e(TAG, "Error querying $packageName", e)
                        2
                    } finally {
                        Binder.restoreCallingIdentity(token)
                    }
                }

                // A null result means the 10-second limit expired, which is also reported as code
                // 2.
                if (resultCode != null) {
                    callback.onQueryResult(resultCode)
                } else {
                    Log.e(TAG, "Timed out querying package $packageName")
                    callback.onQueryResult(2)
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // The lifecycle forwarding has to happen before the binder is handed out; the null that
        // onBindLifecycle returns is discarded.
        onBindLifecycle(intent)
        Log.d(TAG, "Service onBind")
        return mBinder
    }

    override fun onCreate() {
        // The dispatcher has to be called before super so that lifecycle observers see ON_CREATE
        // in order.
        dispatcher.onServicePreSuperOnCreate()
        super.onCreate()
    }

    override fun onStart(intent: Intent?, startId: Int) {
        dispatcher.onServicePreSuperOnStart()
        super.onStart(intent, startId)
    }

    fun onBindLifecycle(intent: Intent): IBinder? {
        dispatcher.onServicePreSuperOnBind()
        return null
    }

    override fun onDestroy() {
        onDestroyLifecycle()
        Log.d(TAG, "Service onDestroy")

        val cancelled = CancellationException("Cancelled due to service being shut down")
        cancelled.initCause(null)
        // Cancelling installerScope stops processQueue and any other installer coroutines, and
        // System.exit then ends the whole process, so requests still waiting in the channel are
        // dropped.
        installerScope.cancel(cancelled)
        System.exit(0)
    }

    fun onDestroyLifecycle() {
        // Posts ON_STOP followed by ON_DESTROY
        dispatcher.onServicePreSuperOnDestroy()
        // super.onDestroy is called here, after the dispatcher, rather than in onDestroy itself.
        super.onDestroy()
    }

    /**
     * lifecycleScope reads this Lifecycle, so its coroutines are cancelled once the dispatcher
     * posts ON_DESTROY.
     */
    override val lifecycle: Lifecycle
        get() = dispatcher.lifecycle

    companion object {
        private const val TAG = "WebAppService"
    }
}
