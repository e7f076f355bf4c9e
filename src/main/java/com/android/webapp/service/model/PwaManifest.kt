package com.android.webapp.service.model

/**
 * Represents the parsed Web App Manifest.
 */
@kotlinx.serialization.Serializable
data class PwaManifest(
    val name: String? = null,
    @kotlinx.serialization.SerialName("short_name") val shortName: String? = null,
    @kotlinx.serialization.SerialName("start_url") val startUrl: String? = null,
    val display: String? = null,

    @kotlinx.serialization.SerialName("background_color") val backgroundColor: String? = null,
    @kotlinx.serialization.SerialName("theme_color") val themeColor: String? = null,
    @kotlinx.serialization.SerialName("theme_color_dark") val themeColorDark: String? = null,
    @kotlinx.serialization.SerialName("navigation_color") val navigationColor: String? = null,
    @kotlinx.serialization.SerialName("navigation_color_dark") val navigationColorDark: String? = null,
    val orientation: String? = null,

    val icons: List<PwaManifestIcon>? = null
)
