/*
 * Tests queryPackage through the bound service: it must answer 0 for a package signed with the
 * service key's certificate, 1 for an absent or otherwise signed package, and 4 when
 * enable_webapp_minter is off.
 */
package com.android.webapp.service

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QueryPackageTest {
    /**
     * Installs a package whose only signature is signer, which ApkKeyStore.queryPackage compares
     * byte for byte with the service key's encoded certificate.
     */
    private fun installSigned(name: String, signer: ByteArray) {
        shadowOf(Host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
        })
    }

    @Test
    fun aPackageSignedWithTheServiceKeyGives0() {
        installSigned("com.android.webapp.minted", Host.serviceCertificate())
        Host.addCaller(Host.BROWSER)
        assertEquals(0, Host.query(Host.bind(), "com.android.webapp.minted"))
    }

    @Test
    fun unknownOrOtherwiseSignedPackagesGive1AndTheFeatureOff4() {
        installSigned("com.example.other", byteArrayOf(1, 2, 3))
        Host.addCaller(Host.BROWSER)
        val service = Host.bind()
        assertEquals(1, Host.query(service, "com.example.absent"))
        assertEquals(1, Host.query(service, "com.example.other"))
        installSigned("com.android.webapp.minted", Host.serviceCertificate())
        // The package is signed with the service key here, so the 4 can only come from the feature
        // setting.
        assertEquals(4, Host.query(Host.bind(featureOn = false), "com.android.webapp.minted"))
    }
}
