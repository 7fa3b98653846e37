/*
 * Immutable record of one agent iteration; the diagnostic JSON defaults to null.
 */
package com.galrevia.studio.agent

data class AgentStepLog(
    val attempt: Int,
    val promptSent: String,
    val responseReceived: String,
    val extractedCode: String,
    val success: Boolean,
    val diagnosticJson: String? = null
)
