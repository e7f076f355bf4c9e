/*
 * Receives an install request from the intent that launched it, asks the user to confirm the
 * install, and passes the answer back to a suspended install coroutine. onCreate rebuilds the
 * InstallRequest through getInstallRequestFromBundle, checks the display extras, and then shows
 * InstallConfirmDialog. Both dialog buttons, and every validation failure that happens after the
 * request is built, end in resumeInstall. resumeInstall looks up a waiting continuation in the
 * shared InstallContinuationManager.userContinuations map, using the request as the key, then
 * resumes it and finishes the activity.
 */
package com.android.webapp.service.view

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.android.webapp.IWebAppInstallCallback
import com.android.webapp.service.InstallContinuationManager
import com.android.webapp.service.model.InstallRequest
import java.util.Objects
import kotlin.coroutines.resume

class InstallConfirmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.getBundleExtra("install_request")
        // Without the bundle there is no request to use as a map key, so the activity can only
        // finish and cannot resume any waiting install.
        if (bundle == null) {
            Log.e("InstallConfirmDialog", "No install request in intent")
            finish()
            return
        }

        // Build the `InstallRequest` from the bundle containing the required metadata.
        val installRequest =
            getInstallRequestFromBundle(bundle)
        // The same holds when the bundle is incomplete: with no request, no continuation can be
        // resumed.
        if (installRequest == null) {
            Log.e("InstallConfirmDialog", "Failed to get InstallRequest from Bundle")
            finish()
            return
        }

        // Attempt to get all properties required for showing the dialog, or signal
        // failure and resume install
        val appName =
            intent.getStringExtra("app_name")
        // From here on a request exists, so a missing display extra answers false rather than just
        // finishing, and the waiting install is not left suspended.
        if (appName == null) {
            Log.e("InstallConfirmDialog", "app_name is null in intent")
            resumeInstall(installRequest, /* userConfirm= */ false)
            return
        }
        val appStartUrl =
            intent.getStringExtra("app_start_url")
        if (appStartUrl == null) {
            Log.e("InstallConfirmDialog", "app_start_url is null in intent")
            resumeInstall(installRequest, /* userConfirm= */ false)
            return
        }
        val appIcon =
            intent.getParcelableExtra(
                        "app_icon", Bitmap::class.java
                )
        if (appIcon == null) {
            Log.e("InstallConfirmDialog", "app_icon is null in intent")
            resumeInstall(installRequest, /* userConfirm= */ false)
            return
        }

        // The dialog stays up until confirm or dismiss calls resumeInstall, which also finishes
        // the activity.
        setContent {
            ColorScheme(false) {
                InstallConfirmDialog(appName, appStartUrl, appIcon,
                    installRequest.callingAppName.toString(),
                    onConfirm = { resumeInstall(installRequest, /* userConfirm= */true) },
                    onDismiss = { resumeInstall(installRequest, /* userConfirm= */false) })
            }
        }
    }

    // Returns null and logs the first missing key if the bundle is incomplete.
    private fun getInstallRequestFromBundle(bundle: Bundle): InstallRequest? {
        // -1 serves as the sentinel for an absent calling_uid, so a stored value of -1 is also
        // rejected.
        val callingUid = bundle.getInt("calling_uid", -1)
        if (callingUid == -1) {
            Log.e("InstallRequest", "Bundle missing required key: calling_uid")
            return null
        }
        val callingPackage = bundle.getString("calling_package")
        if (callingPackage == null) {
            Log.e("InstallRequest", "Bundle missing required key: calling_package")
            return null
        }
        val callingAppName = bundle.getCharSequence("calling_app_name")
        if (callingAppName == null) {
            Log.e("InstallRequest", "Bundle missing required key: calling_app_name")
            return null
        }
        val manifestUrl = bundle.getString("manifest_url")
        if (manifestUrl == null) {
            Log.e("InstallRequest", "Bundle missing required key: manifest_url")
            return null
        }
        val appName = bundle.getString("app_name")
        if (appName == null) {
            Log.e("InstallRequest", "Bundle missing required key: app_name")
            return null
        }
        val callback = bundle.getBinder("callback")
        if (callback == null) {
            Log.e("InstallRequest", "Bundle missing required key: callback")
            return null
        }
        // asInterface wraps the raw binder as the callback interface, and requireNonNull throws
        // instead of building a request with a null callback.
        return InstallRequest(callingUid, callingPackage, callingAppName, manifestUrl, appName,
            Objects.requireNonNull(IWebAppInstallCallback.Stub.asInterface(callback)))
    }

    fun resumeInstall(request: InstallRequest, userConfirm: Boolean) {
        Log.i("InstallConfirmDialog", "Resuming installation for ${request} with user confirm: $userConfirm")

        // Removing the entry before resuming it means only the first call resumes the
        // continuation, so a second confirm or dismiss finds nothing and does nothing. When no
        // entry exists, the activity still finishes.
        InstallContinuationManager.userContinuations.remove(request)?.resume(userConfirm)
        finish()
    }
}
