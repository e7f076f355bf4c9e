package com.android.webapp.service.minter

/**
 * Src may be null; sizes and purpose default to empty.
 */
internal data class ManifestIcon(
    val src: String?,
    val type: String? = null,
    val sizes: List<String> = emptyList(),
    val purpose: Set<String> = emptySet()
)
