/*
 * Mutable holder for one icon's source, type, integer size pairs and purpose strings.
 */
package com.android.webapp.service.minter

internal data class ManifestIcon(
    var src: String? = null,
    var type: String? = null,
    var sizes: List<Pair<Int, Int>> = emptyList(),
    var purpose: Set<String> = emptySet()
)
