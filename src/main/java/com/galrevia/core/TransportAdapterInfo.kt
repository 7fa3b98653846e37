/*
 * Immutable record of one transport adapter; details default to empty text.
 */
package com.galrevia.core

data class TransportAdapterInfo(
    val id: String,
    val type: TransportType,
    val available: Boolean,
    val details: String = ""
)
