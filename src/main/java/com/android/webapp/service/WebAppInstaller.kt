/*
 * Turns a site's web app manifest into an installed APK: requests are queued, the manifest is
 * fetched, icons are downloaded, the user is asked to confirm, and an APK built by ApkMinter is
 * handed to PackageInstaller. enqueueRequest adds each request to a mutex-guarded set and an
 * unbounded channel. processQueue drains the channel one request at a time through performInstall,
 * then drops the request from the set and stops the service once the set is empty. performInstall
 * runs the steps in a fixed order, and each failed step writes a stats atom, calls the request's
 * callback with a code and posts a failure notification before returning. The two waits, for the
 * user's answer and for the package manager's result, park coroutine continuations in
 * InstallContinuationManager, keyed by request and by session id, so that other components can
 * resume them.
 */
package com.android.webapp.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Trace
import android.text.Html
import android.util.Log
import android.util.StatsEvent
import android.util.StatsLog
import android.webkit.URLUtil
import com.android.webapp.service.minter.ApkInfo
import com.android.webapp.service.minter.ApkKeyStore
import com.android.webapp.service.minter.ApkMinter
import com.android.webapp.service.minter.ManifestIcon
import com.android.webapp.service.model.InstallRequest
import com.android.webapp.service.model.PwaManifest
import com.android.webapp.service.view.InstallConfirmActivity
import com.android.webapp.service.view.InstallErrorActivity
import com.google.android.webapp.service.R
import com.google.common.xml.XmlEscapers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds

/**
 * Holds the per-service state (context, notification manager, key store, request set and channel),
 * which the service must set before processQueue or enqueueRequest runs; the stateless steps live
 * in the companion object.
 */
class WebAppInstaller {
    /**
     * Stateless helpers for fetching, icon handling, APK metadata, stats logging and
     * notifications; each one takes any instance state it needs as an argument.
     */
    companion object {
        private const val TAG = "WebAppInstaller"

        // Result codes for logging. Specified in the StatsEvent.
        private const val INSTALL_RESULT_SUCCESS = 1
        private const val INSTALL_RESULT_FAILURE = 2
        private const val INSTALL_RESULT_CANCELLED = 3

        // Failure reasons for logging. Specified in the StatsEvent.
        private const val INSTALL_FAILURE_REASON_UNKNOWN = 0
        private const val INSTALL_FAILURE_REASON_MANIFEST = 1
        private const val INSTALL_FAILURE_REASON_ICONS = 2
        private const val INSTALL_FAILURE_REASON_APK_MINTING = 3
        private const val INSTALL_FAILURE_REASON_APK_INSTALLATION = 4
        private const val INSTALL_FAILURE_REASON_DIRECTORY_CREATION = 5
        private const val INSTALL_FAILURE_REASON_DIRECTORY_DELETION = 6
        private const val INSTALL_FAILURE_REASON_TIMEOUT = 7
        private const val INSTALL_FAILURE_REASON_ICON_DOWNLOAD = 8

        // A site that accepts the connection but never answers fails the fetch after this long,
        // rather than holding up every queued request.
        private const val NETWORK_TIMEOUT_MILLIS = 10_000

        /**
         * ApkInfo's text, which generateApkInfo escapes for the APK's XML, as notifications and
         * the confirmation screen show it.
         */
        private fun unescapeXml(text: String): String =
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()

        /**
         * Fetches and parses a site's web app manifest from the given URL. The manifest is returned as a
         * PwaManifest object, or null on failure.
         */
        private fun fetchAndParseManifest(manifestUrl: String): PwaManifest? {
            // Kept nullable outside the try so that the catch block can still disconnect a
            // connection that was opened before a later step threw.
            var connection: HttpURLConnection? = null
            try {
                val url = URL(manifestUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = NETWORK_TIMEOUT_MILLIS
                connection.readTimeout = NETWORK_TIMEOUT_MILLIS
                connection.connect()

                // Any status other than 200, for example 204 or 404, is treated as a failed fetch
                // and yields null, just as a thrown exception does.
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "HTTP response code of $manifestUrl is $responseCode")
                    connection.disconnect()
                    return null
                }
                // The whole body is read as UTF-8 into one string before parsing, and the reader
                // is closed by use.
                val jsonString =
                    connection.getInputStream().bufferedReader(StandardCharsets.UTF_8).use {
                        it.readText()
                    }
                // With ignoreUnknownKeys, manifest members that PwaManifest does not declare are
                // skipped instead of failing the parse; a body that is the JSON literal null
                // decodes to a null manifest.
                val json = Json { ignoreUnknownKeys = true }
                val manifest = json.decodeFromString<PwaManifest?>(jsonString)
                connection.disconnect()
                return manifest
            } catch (e: Exception) {
                // Malformed URLs, I/O errors, connect or read timeouts and JSON errors all end up
                // here and are reported to the caller as a null manifest.
                Log.e(TAG, "Error fetching or parsing $manifestUrl", e)
                connection?.disconnect()
                return null
            }
        }

        /**
         * Downloads the icons provided in the manifest into density-specific resource directories.
         * Returns whether any icon was downloaded, together with a downscaled bitmap of the first
         * downloaded launcher icon.
         */
        private fun downloadIcons(workingDir: File, icons: List<ManifestIcon>): Pair<Boolean, Bitmap?> {
            // All density folders sit under workingDir/icons/res, so the minter can find them in
            // the standard mipmap layout.
            val iconsDir = File(workingDir, "icons")
            if (!iconsDir.exists() && !iconsDir.mkdirs()) {
                Log.e(TAG, "Failed to create icons directory")
                return Pair(false, null)
            }
            var downloadSuccess = false
            // Holds the first launcher icon that decodes successfully; it becomes the notification
            // and confirmation image, and the caller treats a null value as a failure.
            var largestIcon: Bitmap? = null

            // Each icon is written once for every declared size, always from the same src, so a
            // density folder that several sizes or icons map to keeps whichever file was written
            // to it last.
            for (icon in icons) {
                val src = icon.src
                // Icons without a source are skipped; an icon whose sizes list is empty is also
                // skipped, because the inner loop never runs.
                if (src == null || src.isEmpty()) {
                    continue
                }
                // Iterate over icon sizes descending. The density is determined by the width.
                for ((size, _) in icon.sizes.sortedByDescending { it.first }) {
                    // We only generate icons for mdpi to xxxhdpi.
                    val densityName =
                        when {
                            // Only the width decides the bucket, for example 512 and 192 both go
                            // to xxxhdpi, 100 goes to xhdpi, and 48 or anything below 72 goes to
                            // mdpi.
                            size >= 192 -> "xxxhdpi"
                            size >= 144 -> "xxhdpi"
                            size >= 96 -> "xhdpi"
                            size >= 72 -> "hdpi"
                            else -> "mdpi"
                        }

                    // The same file name in every density folder lets the platform pick the
                    // closest density at runtime.
                    val resDir = File(iconsDir, "res/mipmap-$densityName")
                    if (!resDir.exists()) {
                        // If the folder cannot be created, only this size is skipped, and the loop
                        // goes on with the next smaller size.
                        if (!resDir.mkdirs()) {
                            continue
                        }
                    }

                    // Download icon for notification if purpose is "monochrome"
                    if (icon.purpose.contains("monochrome")) {
                        val file = File(resDir, "ic_notification.png")
                        if (downloadIcon(file, src)) {
                            downloadSuccess = true
                        }
                    }

                    // Download icon for foreground if maskable
                    if (icon.purpose.contains("maskable")) {
                        val file = File(resDir, "ic_launcher_foreground.png")
                        if (downloadIcon(file, src)) {
                            downloadSuccess = true
                        }
                    }

                    // If "purpose" is anything other than "any", don't download icon as launcher icon.
                    if (!icon.purpose.isEmpty() && !icon.purpose.contains("any")) {
                        // An empty purpose set, or one that contains "any", also yields a launcher
                        // icon, so purpose "maskable any" writes both ic_launcher_foreground.png
                        // and ic_launcher.png, while "monochrome" alone writes only
                        // ic_notification.png.
                        continue
                    }

                    val file = File(resDir, "ic_launcher.png")
                    if (downloadIcon(file, src)) {
                        downloadSuccess = true
                        // The sizes are sorted in descending order, so the preview bitmap comes
                        // from the largest size of the first icon that produced a launcher image.
                        if (largestIcon == null) {
                            val options = BitmapFactory.Options()
                            // A bounds-only decode reads just the dimensions, so the sample size
                            // can be chosen before any pixels are loaded.
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeFile(file.path, options)
                            var width = options.outWidth
                            var height = options.outHeight
                            var inSampleSize = 1
                            // The sample size is halved while both halves stay at or above 256, so
                            // a 1024x1024 file gives inSampleSize 4 and decodes at about 256x256,
                            // while 600x300 stays at 1 because half the height would be 150.
                            while (width / 2 >= 256 && height / 2 >= 256) {
                                width /= 2
                                height /= 2
                                inSampleSize *= 2
                            }
                            options.inJustDecodeBounds = false
                            options.inSampleSize = inSampleSize

                            val bitmap = BitmapFactory.decodeFile(file.path, options)
                            // An unreadable file skips only the preview step; the next size can
                            // still supply largestIcon, and downloadSuccess stays true.
                            if (bitmap == null) {
                                continue
                            }

                            // Scales the longer side down to 256, keeping the aspect ratio, so a
                            // 600x300 decode becomes 256x128 and the preview never goes over 256
                            // on either side.
                            if (bitmap.width > 256 || bitmap.height > 256) {
                                val scale = (256.0f / max(bitmap.width, bitmap.height))
                                val newWidth = (bitmap.width * scale).toInt()
                                val newHeight = (bitmap.height * scale).toInt()
                                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                                // createScaledBitmap can return its input unchanged, so the source
                                // is recycled only when a new bitmap was created.
                                if (scaledBitmap != bitmap) {
                                    bitmap.recycle()
                                }
                                largestIcon = scaledBitmap
                            } else {
                                largestIcon = bitmap
                            }
                        }
                    }
                }
            }
            // The two values are checked separately by the caller, since files can be written
            // while no launcher preview decodes.
            return Pair(downloadSuccess, largestIcon)
        }

        /**
         * Downloads a single icon from the given URL and saves it to the given file.
         *
         * @param file The file to save the downloaded icon to.
         * @param url The URL to download the icon from.
         * @return True if the icon was downloaded successfully, false otherwise.
         */
        private fun downloadIcon(file: File, url: String): Boolean {
            // The icon connection is set up the same way as the manifest fetch, with the same
            // 10-second connect and read limits.
            var connection: HttpURLConnection? = null
            try {
                val resolvedUrl = URL(url)
                connection = resolvedUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = NETWORK_TIMEOUT_MILLIS
                connection.readTimeout = NETWORK_TIMEOUT_MILLIS
                connection.connect()

                // A non-200 status returns false without creating the file.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect()
                    return false
                }

                // FileOutputStream overwrites any file already at this path, and both streams are
                // closed even if the copy throws.
                connection.getInputStream().use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
                connection.disconnect()
                return true
            } catch (e: Exception) {
                // Any exception counts as a failed download; a partly written file may stay on
                // disk, and it is deleted together with the working directory.
                Log.e(TAG, "Error downloading icon", e)
                connection?.disconnect()
                return false
            }
        }

        /**
         * Generates the APK information from the install request and parsed manifest. The resulting
         * ApkInfo should be used to generate the APK.
         */
        fun generateApkInfo(request: InstallRequest, manifest: PwaManifest): ApkInfo {
            // Resolve necessary parameters from manifest or request
            val appName =
                manifest.shortName
                    ?: manifest.name
                    ?: request.appName.also { Log.i(TAG, "Using fallback appName: $it") }
            val manifestUrl = request.manifestUrl
            // The manifest URI is the base for relative start and icon URLs, and it also supplies
            // the host name.
            val manifestUri = URI(manifestUrl)
            // The short name is preferred over the full name, and the caller's suggested name is
            // used only when the manifest gives neither.
            var startUrl = manifest.startUrl
                ?: "/".also { Log.i(TAG, "Using fallback startUrl: $it") }
            // If the start URL is a relative path, convert it to a full URL.
            if (!URLUtil.isNetworkUrl(startUrl)) {
                // URLUtil.isNetworkUrl accepts only http and https URLs, so a start URL of
                // "index.html" resolves against the folder that holds the manifest, and one
                // starting with "/" resolves against the site's root.
                startUrl = manifestUri.resolve(startUrl).toString()
            }
            // Each missing manifest member falls back to a fixed default here and logs that
            // default, so every ApkInfo field is filled in.
            val displayMode =
                manifest.display
                    ?: "standalone".also { Log.i(TAG, "Using fallback displayMode: $it") }
            val backgroundColor =
                manifest.backgroundColor
                    ?: "#bababa".also { Log.i(TAG, "Using fallback backgroundColor: $it") }
            val themeColor =
                manifest.themeColor
                    ?: "#ff303f9f".also { Log.i(TAG, "Using fallback themeColor: $it") }

            val themeColorDark =
                manifest.themeColorDark
                    ?: "#ff00ff00".also { Log.i(TAG, "Using fallback themeColorDark: $it") }

            val navigationColor =
                manifest.navigationColor
                    ?: "#ff303f9f".also { Log.i(TAG, "Using fallback navigationColor: $it") }

            val navigationColorDark =
                manifest.navigationColorDark
                    ?: "#ffff0000".also { Log.i(TAG, "Using fallback navigationColorDark: $it") }

            val orientation =
                manifest.orientation ?: "any".also { Log.i(TAG, "Using fallback orientation: $it") }
            // Icons are normalised into ManifestIcon objects with absolute URLs, parsed sizes and
            // a purpose set, which is the form downloadIcons expects.
            val icons = mutableListOf<ManifestIcon>()
            manifest.icons?.let {
                for (icon in it) {
                    // If the icon source is a relative path, convert it to a full URL.
                    val iconSrc = icon.src.let { src ->
                        if (!URLUtil.isNetworkUrl(src)) {
                            manifestUri.resolve(src).toString()
                        } else {
                            src
                        }
                    }

                    // "192x192 512x512" becomes [(192,192), (512,512)]; entries such as "any" or
                    // "48X48" do not split into two parts and are dropped, and a non-numeric part
                    // makes toInt throw, which is caught and ignored.
                    val iconSizes = mutableListOf<Pair<Int, Int>>()
                    icon.sizes?.split(" ")?.forEach { sizeStr ->
                        val parts = sizeStr.split("x")
                        if (parts.size == 2) {
                            try {
                                val width = parts[0].toInt()
                                val height = parts[1].toInt()
                                iconSizes.add(Pair(width, height))
                            } catch (e: NumberFormatException) {
                                // Ignore invalid size formats
                            }
                        }
                    }
                    // A missing purpose gives an empty set, which downloadIcons treats like "any".
                    val iconPurposes = icon.purpose?.split(" ")?.toSet() ?: emptySet()
                    icons.add(
                        ManifestIcon().also {
                            it.src = iconSrc
                            it.type = icon.type
                            it.sizes = iconSizes
                            it.purpose = iconPurposes
                        }
                    )
                }
            }

            // Define XML Escaper
            val xmlAttributeEscaper =
                XmlEscapers.xmlAttributeEscaper() // Use the escaper suitable for attributes

            // Every string bound for the APK's XML is attribute-escaped, so "Tom & Jerry" becomes
            // "Tom &amp; Jerry"; unescapeXml reverses this for display.
            val escapedAppName = xmlAttributeEscaper.escape(appName)

            // Compute the package name from the caller's package name and the manifest URL.
            val callerPackageName = request.callingPackage
            // Hashing the calling package together with the manifest URL gives each caller and
            // site pair its own stable package name, so asking again for the same pair maps to the
            // same package.
            val digest = MessageDigest.getInstance("SHA-256")
            val input = callerPackageName + manifestUrl
            val hash = digest.digest(input.toByteArray(StandardCharsets.UTF_8))
            val hexString = StringBuilder()
            hexString.append("")
            var hashItr = 0
            // Each of the 32 SHA-256 bytes is written as two lowercase hex digits, giving 64
            // characters.
            for (b in hash) {
                hashItr++
                if (hashItr > 1) {
                    hexString.append("")
                }
                hexString.append(String.format("%02x", b))
            }
            hexString.append("")
            // With the 18-character prefix, the name is 82 characters long, so the 150-character
            // cap below leaves it unchanged.
            val packageName = "com.android.webapp$hexString"
            // Truncate to 150 characters.
            val maxPackageNameLength = 150
            val truncatedPackageName = packageName.substring(0, min(packageName.length, maxPackageNameLength))
            val escapedPackageName = xmlAttributeEscaper.escape(truncatedPackageName)

            val escapedManifestUrl = xmlAttributeEscaper.escape(manifestUrl)
            val escapedStartUrl = xmlAttributeEscaper.escape(startUrl)
            val escapedHostName = xmlAttributeEscaper.escape(manifestUri.host)
            // A fixed SDK version string that is escaped and passed through like the other
            // attributes.
            val baseSdkVersion = "36"
            val escapedSdkVersion = xmlAttributeEscaper.escape(baseSdkVersion)

            // Only these four modes set a flag; "standalone" and any other value leave all four
            // false.
            val displayModeFullscreen = displayMode == "fullscreen"
            val displayModeFullscreenSticky = displayMode == "fullscreen-sticky"
            val displayModeMinimalUi = displayMode == "minimal-ui"
            val displayModeBrowser = displayMode == "browser"

            val escapedBackgroundColor = xmlAttributeEscaper.escape(backgroundColor)
            val escapedThemeColor = xmlAttributeEscaper.escape(themeColor)
            val escapedThemeColorDark = xmlAttributeEscaper.escape(themeColorDark)
            val escapedNavigationColor = xmlAttributeEscaper.escape(navigationColor)
            val escapedNavigationColorDark = xmlAttributeEscaper.escape(navigationColorDark)
            val escapedOrientation = xmlAttributeEscaper.escape(orientation)

            val apkInfo =
                ApkInfo().also {
                    it.appName = escapedAppName
                    it.packageName = escapedPackageName
                    it.manifestUrl = escapedManifestUrl
                    it.startUrl = escapedStartUrl
                    it.hostName = escapedHostName
                    it.sdkVersion = escapedSdkVersion
                    it.displayModeFullscreen = displayModeFullscreen
                    it.displayModeFullscreenSticky = displayModeFullscreenSticky
                    it.displayModeMinimalUi = displayModeMinimalUi
                    it.displayModeBrowser = displayModeBrowser
                    it.backgroundColor = escapedBackgroundColor
                    it.themeColor = escapedThemeColor
                    it.themeColorDark = escapedThemeColorDark
                    it.navigationColor = escapedNavigationColor
                    it.navigationColorDark = escapedNavigationColorDark
                    it.orientation = escapedOrientation
                    it.icons = icons
                }
            return apkInfo
        }

        /**
         * Logs the install result with the given reason to the stats event.
         *
         * @param installResult The result of the install.
         * @param failureReason The reason for failure, if applicable.
         * @param startTime The start time of the install.
         * @param size The size of the installed app.
         * @param request The install request.
         */
        private fun logInstallResultWithReason(
            installResult: Int,
            failureReason: Int,
            startTime: Long,
            size: Long,
            request: InstallRequest,
        ) {
            // Duration is in milliseconds since performInstall began, and size is in kilobytes (0
            // if the APK was never minted).
            val duration = System.currentTimeMillis() - startTime
            val app_uid = request.callingUid
            // The field order written here is the atom's field order, so the result, failure
            // reason, duration, size and uid must stay in this sequence.
            StatsEvent.newBuilder()
                .setAtomId(1250)
                .writeInt(installResult) // result
                .writeInt(failureReason) // failure_reason
                .writeLong(duration) // duration
                .writeLong(size) // size
                .writeInt(app_uid) // app_uid
                .addBooleanAnnotation(1.toByte(), true)
                .usePooledBuffer()
                .build()
                .let { StatsLog.write(it) }
        }

        /**
         * Updates a system notification for a web app installation.
         *
         * @param installer The WebAppInstaller instance.
         * @param type The type of notification to create.
         * @param notificationId A unique ID for the notification.
         * @param callingAppName The name of the app that requested the installation.
         * @param appName The name of the web app being installed.
         * @param titleResId The resource ID of the title string.
         * @param largeIcon An optional large icon for the notification.
         * @param packageName The package name of the installed app, if successful.
         * @param errorMessage An optional error message for failure notifications.
         */
        private fun updateNotification(
            installer: WebAppInstaller,
            type: NotificationType,
            notificationId: Int,
            callingAppName: CharSequence,
            appName: String,
            titleResId: Int,
            largeIcon: Bitmap? = null,
            packageName: String? = null,
            errorMessage: String? = null,
        ) {
            // Every stage of one install is posted with the same id, so each call replaces the
            // previous notification for that request.
            val builder =
                Notification.Builder(installer.context, "web_app_installation")

            when (type) {
                NotificationType.IN_PROGRESS -> {
                    // The in-progress notification cannot be swiped away; the success and failure
                    // notifications can.
                    builder.setOngoing(true)
                    builder.setSmallIcon(android.R.drawable.stat_sys_download)
                }

                NotificationType.SUCCESS -> {
                    builder.setOngoing(false)
                    builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    if (packageName == null) {
                        Log.wtf(TAG, "Package name is null for successful installations")
                    } else {
                        // When the package has no launchable activity, the success notification is
                        // posted without a tap target or Launch action.
                        val launchIntent = installer.context.packageManager.getLaunchIntentForPackage(packageName)
                        if (launchIntent != null) {
                            val pendingIntent = PendingIntent.getActivity(
                                installer.context,
                                0,
                                launchIntent,
                                PendingIntent.FLAG_IMMUTABLE
                            )
                            builder.setContentIntent(pendingIntent)
                            val launchAction =
                                Notification.Action.Builder(
                                    null,
                                    installer.context.getString(R.string.notification_launch),
                                    pendingIntent
                                )
                                    .build()
                            builder.addAction(launchAction)
                        }
                    }
                }

                NotificationType.FAILURE -> {
                    builder.setOngoing(false)
                    builder.setSmallIcon(android.R.drawable.stat_notify_error)
                    if (errorMessage != null) {
                        // The error text travels as an extra to InstallErrorActivity, which the
                        // Details action opens.
                        val errorIntent = Intent(installer.context, InstallErrorActivity::class.java)
                        errorIntent.putExtra("com.android.webapp.service.extra.ERROR_MESSAGE", errorMessage)
                        errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // setFlags replaces the flags added just above, leaving NEW_TASK together
                        // with CLEAR_TASK.
                        errorIntent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )

                        // A per-notification request code keeps each notification's extras.
                        val detailsPendingIntent = PendingIntent.getActivity(
                            installer.context,
                            notificationId,
                            errorIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        val detailsAction =
                            Notification.Action.Builder(
                                null,
                                installer.context.getString(R.string.notification_action_details),
                                detailsPendingIntent
                            )
                                .build()
                        builder.addAction(detailsAction)
                    }
                    // The Got it action sends the notification id to NotificationReceiver, using
                    // the id as request code so that different failures do not share one
                    // PendingIntent.
                    val broadcastIntent = Intent(installer.context, NotificationReceiver::class.java)
                    broadcastIntent.setAction("com.android.webapp.service.action.DISMISS_NOTIFICATION")
                    broadcastIntent.putExtra("com.android.webapp.service.extra.NOTIFICATION_ID", notificationId)
                    val dismissPendingIntent = PendingIntent.getBroadcast(
                        installer.context,
                        notificationId,
                        broadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val dismissAction =
                        Notification.Action.Builder(
                            null,
                            installer.context.getString(R.string.notification_action_got_it),
                            dismissPendingIntent
                        )
                            .build()
                    builder.addAction(dismissAction)
                }
            }

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }
            // One group per notification id keeps the notifications of separate installs from
            // being bundled together.
            builder.setGroup("group_$notificationId")
            // The title resource is formatted with the app name, which has been XML-unescaped on
            // every call after the manifest step.
            val title = installer.context.getString(titleResId, appName)
            builder.setContentTitle(title)
            val extras = Bundle()
            // Shows the requesting app's name in the notification header in place of this
            // service's name.
            extras.putString(Notification.EXTRA_SUBSTITUTE_APP_NAME, callingAppName.toString())
            builder.addExtras(extras)

            installer.notificationManager.notify(notificationId, builder.build())
        }
    }

    /**
     * Wrapped in Lazy so that the key store is built only when the first mint or query reaches it.
     */
    lateinit var keyStore: Lazy<ApkKeyStore>

    /** The context of the service. */
    lateinit var context: Context
    /** The notification manager used to send notifications to the user. */
    lateinit var notificationManager: NotificationManager
    /** The service that the installer is running in. */
    lateinit var service: WebAppService

    /** The set of install requests that are currently being processed. */
    var installRequests = mutableSetOf<InstallRequest>()
    /** A mutex to protect access to the install requests set. */
    var mutex = Mutex()

    /**
     * The channel used to receive new install requests from the WebAppService. It is unbounded, so
     * sending while holding the mutex never suspends.
     */
    var processingChannel = Channel<InstallRequest>(Channel.UNLIMITED)

    /**
     * Processes the queue of install requests. It performs the installation of web apps from
     * incoming requests through a channel. Iterating the channel suspends the coroutine when no
     * requests are available, resuming when a new request arrives.
     */
    suspend fun processQueue() {
        // Requests are handled one at a time, in the order they were sent; the loop suspends while
        // the channel is empty.
        for (request in processingChannel) {
            // A random id pairs this begin call with its end call, so async trace sections from
            // different installs are kept apart.
            val traceId = Random.nextInt()
            Trace.beginAsyncSection("PerformWebAppInstall", traceId)
            try {
                performInstall(request)
            } finally {
                // The finally block runs even when performInstall throws or is cancelled, so the
                // request always leaves the set and can be enqueued again.
                mutex.withLock {
                    Trace.endAsyncSection("PerformWebAppInstall", traceId)
                    installRequests.remove(request)
                    if (installRequests.isEmpty()) {
                        Log.i(TAG, "Shutting down the service due to empty install queue")
                        // enqueueRequest adds to the set under the same lock before sending, so an
                        // empty set means nothing is queued or running.
                        service.stopSelf()
                    }
                }
            }
        }
    }

    /**
     * Enqueues a new install request to be processed in the queue.
     *
     * @param request The InstallRequest to be processed.
     * @return False if the request is already being processed, true otherwise.
     */
    suspend fun enqueueRequest(request: InstallRequest): Boolean {
        // Acquire the lock to ensure that we don't modify the installRequests set while
        // processing it. If the request is already pending, we don't need to do anything.
        mutex.withLock {
            // Duplicates are found by InstallRequest equality against every request that is queued
            // or in progress, not just the running one.
            if (installRequests.contains(request)) {
                Log.e(TAG, "The install request $request is already being processed")
                return false
            }
            // The request is added before it is sent, so the consumer can never remove it before
            // it is recorded, and the unlimited channel lets send finish without suspending while
            // the lock is held.
            installRequests.add(request)
            processingChannel.send(request)
        }
        return true
    }

    /**
     * Supervises the flow of the web app installation. Fetches the manifest, downloads the icons,
     * asks the user for confirmation, then mints and installs the APK. It also handles errors and
     * sends the result to the caller via the callback.
     *
     * @param request The InstallRequest to be processed.
     */
    private suspend fun performInstall(request: InstallRequest) {
        // Sets the start point for the duration written with every stats result, whether the
        // install succeeds or fails.
        val startTime = System.currentTimeMillis()
        var size = 0L
        Log.i(TAG, "Start installing $request")
        // Equal requests hash alike, so every update for this request reuses one notification id,
        // and the failure PendingIntents use the same value as their request code.
        val notificationId = request.hashCode()
        var iconBitmap: Bitmap? = null
        updateNotification(
            this,
            NotificationType.IN_PROGRESS,
            notificationId,
            request.callingAppName,
            request.appName,
            R.string.notification_getting_info,
        )
        // The manifest and icon checks run before the try block, so their early returns do not
        // create or delete the working directory.
        val pwaManifest = fetchAndParseManifest(request.manifestUrl)
        if (pwaManifest == null) {
            Log.e(TAG, "Failed to fetch and parse manifest")
            logInstallResultWithReason(
                INSTALL_RESULT_FAILURE,
                INSTALL_FAILURE_REASON_MANIFEST,
                startTime,
                size,
                request,
            )
            // The caller is told of each outcome through a numeric result code; on every failure
            // path the package name is null.
            request.callback.onInstallResult(
                1,
                null,
            )
            updateNotification(
                this,
                NotificationType.FAILURE,
                notificationId,
                request.callingAppName,
                request.appName,
                R.string.notification_install_failed,
                errorMessage = "Failed to fetch and parse manifest",
            )
            return
        }

        // From here on, the name comes from the manifest through ApkInfo rather than from the
        // request.
        val apkInfo = generateApkInfo(request, pwaManifest)
        val packageName = apkInfo.packageName
        // ApkInfo stores XML-escaped text, so the name is unescaped before it is used in
        // notifications.
        val appName = unescapeXml(apkInfo.appName)
        val icons = apkInfo.icons
        // Only an absent or empty icons list fails here; icons that later turn out to have no
        // usable size fail at the download step instead.
        if (icons.isEmpty()) {
            Log.e(TAG, "No icons found in the manifest")
            logInstallResultWithReason(
                INSTALL_RESULT_FAILURE,
                INSTALL_FAILURE_REASON_ICONS,
                startTime,
                size,
                request,
            )
            request.callback.onInstallResult(
                5,
                null,
            )
            updateNotification(
                this,
                NotificationType.FAILURE,
                notificationId,
                request.callingAppName,
                appName,
                R.string.notification_install_failed,
                errorMessage = "No icons found in the manifest",
            )
            return
        }

        // The folder is named after the generated package name, so every install of the same
        // caller and site pair reuses one folder under the cache directory.
        val workingDir = File(context.cacheDir, packageName)
        try {
            // Leftovers from an earlier attempt are removed so that stale icons cannot end up in
            // the new APK.
            if (workingDir.exists()) {
                if (!workingDir.deleteRecursively()) {
                    Log.e(TAG, "Failed to delete existing working directory")
                    logInstallResultWithReason(
                        INSTALL_RESULT_FAILURE,
                        INSTALL_FAILURE_REASON_DIRECTORY_DELETION,
                        startTime,
                        size,
                        request,
                    )
                    request.callback.onInstallResult(
                        2,
                        null,
                    )
                    updateNotification(
                        this,
                        NotificationType.FAILURE,
                        notificationId,
                        request.callingAppName,
                        appName,
                        R.string.notification_install_failed,
                        errorMessage = "Failed to delete existing working directory",
                    )
                    return
                }
            }

            if (!workingDir.mkdirs()) {
                Log.e(TAG, "Failed to create working directory")
                logInstallResultWithReason(
                    INSTALL_RESULT_FAILURE,
                    INSTALL_FAILURE_REASON_DIRECTORY_CREATION,
                    startTime,
                    size,
                    request,
                )
                request.callback.onInstallResult(
                    2,
                    null,
                )
                updateNotification(
                    this,
                    NotificationType.FAILURE,
                    notificationId,
                    request.callingAppName,
                    appName,
                    R.string.notification_install_failed,
                    errorMessage = "Failed to create working directory",
                )
                return
            }

            // Icons must be on disk before the APK is minted, and the preview bitmap is needed for
            // the confirmation screen.
            val (success, downloadedIcon) = downloadIcons(workingDir, icons)
            iconBitmap = downloadedIcon

            // The install fails if no file was written or if no launcher icon could be decoded for
            // the preview.
            if (!success || iconBitmap == null) {
                Log.e(TAG, "Failed to download icons")
                logInstallResultWithReason(
                    INSTALL_RESULT_FAILURE,
                    INSTALL_FAILURE_REASON_ICON_DOWNLOAD,
                    startTime,
                    size,
                    request,
                )
                request.callback.onInstallResult(
                    1,
                    null,
                )
                updateNotification(
                    this,
                    NotificationType.FAILURE,
                    notificationId,
                    request.callingAppName,
                    appName,
                    R.string.notification_install_failed,
                    errorMessage = "Failed to download icons",
                )
                return
            }

            // The second in-progress update swaps in the downloaded icon and the "installing"
            // title before the user is asked.
            updateNotification(
                this,
                NotificationType.IN_PROGRESS,
                notificationId,
                request.callingAppName,
                appName,
                R.string.notification_installing,
                iconBitmap,
            )

            // Suspends until the confirmation activity's result resumes the continuation stored
            // under this request.
            val apkConfirmed = waitForUserConfirm(request, apkInfo, iconBitmap)
            if (!apkConfirmed) {
                Log.w(TAG, "User cancelled installation")
                logInstallResultWithReason(
                    INSTALL_RESULT_CANCELLED,
                    INSTALL_FAILURE_REASON_UNKNOWN,
                    startTime,
                    size,
                    request,
                )
                request.callback.onInstallResult(6, null)
                updateNotification(
                    this,
                    NotificationType.FAILURE,
                    notificationId,
                    request.callingAppName,
                    appName,
                    R.string.notification_cancelled,
                    iconBitmap,
                )
                return
            }

            // Minting uses the lazily loaded key store and reads the icons from workingDir, so it
            // has to run before the finally block deletes the folder.
            val apkMinter = ApkMinter(keyStore.value, workingDir, apkInfo)
            val apkPath = apkMinter.mintApk()

            if (apkPath == null) {
                Log.e(TAG, "Failed to mint APK")
                logInstallResultWithReason(
                    INSTALL_RESULT_FAILURE,
                    INSTALL_FAILURE_REASON_APK_MINTING,
                    startTime,
                    size,
                    request,
                )
                request.callback.onInstallResult(
                    2,
                    null,
                )
                updateNotification(
                    this,
                    NotificationType.FAILURE,
                    notificationId,
                    request.callingAppName,
                    appName,
                    R.string.notification_install_failed,
                    iconBitmap,
                    errorMessage = "Failed to mint APK",
                )
                return
            }

            // Converted to whole kilobytes, so 2,500,000 bytes gives 2441, and this value goes
            // into the stats result from here on.
            size = apkPath.length() / 1024
            Log.i(TAG, "Start installing minted APK for $packageName")

            // Set a timeout of 10 minutes for the installation.
            val timeout = 600.seconds
            // Install the minted APK.
            val mintedApkResult =
                withTimeoutOrNull(timeout) { installMintedApk(apkPath, packageName, request) }

            // If the process is timed out, the installation result will be null.
            if (mintedApkResult == null) {
                // On timeout, withTimeoutOrNull cancels installMintedApk, whose cancellation
                // handler removes the session's continuation, and the result here is null.
                Log.e(TAG, "Timed out waiting for package manager to install $packageName")
                logInstallResultWithReason(
                    INSTALL_RESULT_FAILURE,
                    INSTALL_FAILURE_REASON_TIMEOUT,
                    startTime,
                    size,
                    request,
                )
                request.callback.onInstallResult(2, null)
                updateNotification(
                    this,
                    NotificationType.FAILURE,
                    notificationId,
                    request.callingAppName,
                    appName,
                    R.string.notification_install_failed,
                    iconBitmap,
                    errorMessage = "Timed out waiting for package manager",
                )
                return
            }
            // The status and message are the values PackageManagerReceiver passes on from the
            // committed session.
            val returnCode = mintedApkResult.first
            val errorMsg = mintedApkResult.second
            if (returnCode != PackageInstaller.STATUS_SUCCESS) {
                Log.e(TAG, "Failed to install APK: $returnCode" + "\nError message: $errorMsg")
                logInstallResultWithReason(
                    INSTALL_RESULT_FAILURE,
                    INSTALL_FAILURE_REASON_APK_INSTALLATION,
                    startTime,
                    size,
                    request,
                )
                request.callback.onInstallResult(
                    when (returnCode) {
                        // A blocked install gets its own result code; every other failure status
                        // maps to the general failure code.
                        PackageInstaller.STATUS_FAILURE_BLOCKED -> 7

                        else -> 2
                    },
                    null,
                )
                updateNotification(
                    this,
                    NotificationType.FAILURE,
                    notificationId,
                    request.callingAppName,
                    appName,
                    R.string.notification_install_failed,
                    iconBitmap,
                    errorMessage = "Failed to install APK: $returnCode\nError message: $errorMsg",
                )
                return
            }
        } catch (e: Exception) {
            // Exceptions from any step in the try, including directory and icon work, are recorded
            // with the APK-minting reason.
            Log.e(TAG, "Failed to mint and install APK", e)
            logInstallResultWithReason(
                INSTALL_RESULT_FAILURE,
                INSTALL_FAILURE_REASON_APK_MINTING,
                startTime,
                size,
                request,
            )
            request.callback.onInstallResult(
                2,
                null,
            )
            updateNotification(
                this,
                NotificationType.FAILURE,
                notificationId,
                request.callingAppName,
                appName,
                R.string.notification_install_failed,
                iconBitmap,
                errorMessage = "Failed to mint and install APK",
            )
            return
        } finally {
            // Runs on every path through the try, including success, so minted files and icons
            // never outlive the attempt.
            if (!workingDir.deleteRecursively()) {
                Log.e(TAG, "Failed to delete working directory: $workingDir")
            }
        }
        // Reached only when the package manager reports STATUS_SUCCESS; only then does the
        // callback receive the package name, with code 0.
        Log.i(TAG, "Successfully installed $packageName for $request")
        logInstallResultWithReason(
            INSTALL_RESULT_SUCCESS,
            INSTALL_FAILURE_REASON_UNKNOWN,
            startTime,
            size,
            request,
        )
        request.callback.onInstallResult(0, packageName)
        updateNotification(
            this,
            NotificationType.SUCCESS,
            notificationId,
            request.callingAppName,
            appName,
            R.string.notification_installed,
            iconBitmap,
            packageName,
        )
    }

    /**
     * Delegates to the key store with this context's package manager, and wraps the call in its
     * own async trace section.
     */
    suspend fun queryPackage(packageName: String, userId: Int): QueryResult? {
        val traceId = Random.nextInt()
        Trace.beginAsyncSection("PerformWebAppQuery", traceId)
        try {
            return keyStore.value.queryPackage(context.packageManager, packageName, userId)
        } finally {
            Trace.endAsyncSection("PerformWebAppQuery", traceId)
        }
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it, then suspends until
     * PackageManagerReceiver hands on the session's status and message.
     */
    suspend fun installMintedApk(
        apkPath: File,
        packageName: String,
        request: InstallRequest,
    ): Pair<Int, String?> {
        val packageInstaller = context.packageManager.packageInstaller
        // A full install session with the target package name set, so the session is tied to the
        // generated package.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        // The session id also serves as the PendingIntent request code and as the key for the
        // parked continuation.
        val sessionId = packageInstaller.createSession(params)
        Log.i(TAG, "Installing $packageName for $request in session $sessionId")
        // The return sits inside use, so the session stays open while the coroutine waits for the
        // result and is closed once it resumes or is cancelled.
        packageInstaller.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apkPath.length()).use { output ->
                apkPath.inputStream().use { it.copyTo(output) }
                // fsync flushes the written bytes to storage before the stream closes and the
                // session is committed.
                session.fsync(output)
            }
            // Mutable, so that the platform can add the session id, status and message.
            val resultIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, PackageManagerReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // The continuation is registered before commit, so a status that arrives at once still
            // finds it waiting.
            return suspendCancellableCoroutine { continuation ->
                InstallContinuationManager.pmContinuations.put(sessionId, continuation)
                // When the coroutine is cancelled, for example by the 10-minute timeout, the entry
                // is removed so that a late result finds nothing to resume.
                continuation.invokeOnCancellation { _ ->
                    InstallContinuationManager.pmContinuations.remove(sessionId)
                }
                session.commit(resultIntent.intentSender)
            }
        }
    }

    /** Shows the confirmation activity and suspends until the user accepts or declines. */
    suspend fun waitForUserConfirm(request: InstallRequest, apkInfo: ApkInfo, icon: Bitmap): Boolean =
        suspendCancellableCoroutine { continuation ->
            InstallContinuationManager.userContinuations.put(request, continuation)

            // The continuation is stored under the request before the activity starts, so an
            // answer from the screen always has something to resume.
            val activityIntent = Intent(context, InstallConfirmActivity::class.java)
            // Each request field is copied into a Bundle, including the callback binder, so the
            // activity can work with the same request.
            val bundle = Bundle()
            bundle.putInt("calling_uid", request.callingUid)
            bundle.putString("calling_package", request.callingPackage)
            bundle.putCharSequence("calling_app_name", request.callingAppName)
            bundle.putString("manifest_url", request.manifestUrl)
            bundle.putString("app_name", request.appName)
            bundle.putBinder("callback", request.callback.asBinder())
            activityIntent.putExtra("install_request", bundle)
            // The screen shows the unescaped name and start URL rather than the XML-escaped forms
            // held in ApkInfo.
            activityIntent.putExtra("app_name", unescapeXml(apkInfo.appName))
            activityIntent.putExtra("app_start_url", unescapeXml(apkInfo.startUrl))
            // The icon comes from downloadIcons, which caps it at 256 pixels on each side.
            activityIntent.putExtra("app_icon", icon)

            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The activity is started through the service context.
            service.startActivity(activityIntent)

            // If the wait is cancelled, the stored continuation is removed so that a late answer
            // does not resume it.
            continuation.invokeOnCancellation { _ ->
                InstallContinuationManager.userContinuations.remove(request)
            }
        }
}
