/*
 * Immutable record of one agent iteration; the error diagnostic defaults to null.
 */
package com.galrevia.studio.agent

data class AgentStepLog(
    val iteration: Int,
    val promptSent: String,
    val modelResponse: String,
    val codeExtracted: String,
    val success: Boolean,
    val errorDiagnostic: String? = null
)
