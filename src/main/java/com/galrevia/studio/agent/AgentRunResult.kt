/*
 * Immutable outcome of an agent run, holding per-step logs, output and diagnostics; errorReason defaults
 * to null.
 */
package com.galrevia.studio.agent

data class AgentRunResult(
    val success: Boolean,
    val finalCode: String,
    val attempts: Int,
    val steps: List<AgentStepLog>,
    val stdoutLines: List<String>,
    val diagnosticLines: List<String>,
    val errorReason: String? = null
)
