/*
 * Serializable record of one icon's src, type, sizes and purpose.
 */
package com.android.webapp.service.model

import kotlinx.serialization.Serializable

/**
 * Null defaults make every key optional when decoding.
 */
@Serializable
data class PwaManifestIcon(
    val src: String? = null,
    val type: String? = null,
    val sizes: String? = null,
    val purpose: String? = null
)
