package com.android.webapp.service.model

import com.android.webapp.IWebAppInstallCallback

import java.util.Objects

/**
 * Request to install a WebApp.
 */
data class InstallRequest(
    val callingUid: Int,
    val callingPackage: String?,
    val callingAppName: CharSequence,
    val manifestUrl: String,
    val appName: String,
    val callback: IWebAppInstallCallback
) {
    // Two requests are the same if they come from the same UID for the same manifest URL.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallRequest) return false
        if (callingUid != other.callingUid) return false
        if (manifestUrl != other.manifestUrl) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal requests share a hash;
     * callingPackage, app names and callback never affect identity or hashing.
     */
    override fun hashCode(): Int {
        return Objects.hash(callingUid, manifestUrl)
    }
}
