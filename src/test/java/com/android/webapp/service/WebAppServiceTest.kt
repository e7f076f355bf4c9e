package com.android.webapp.service

import com.android.webapp.service.Host.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebAppServiceTest {
    @Test
    fun installWithTheFeatureOffAnswers8() {
        val service = Host.bind(featureOn = false)
        Host.addCaller(Host.BROWSER)
        val results = Host.install(service, "http://127.0.0.1:1/manifest.json", "App")
        assertEquals(8 to null, await("the result") { results.firstOrNull() })
    }
}
