/*
 * Immutable outcome of an agent run, holding per-step logs, output and diagnostics; error defaults
 * to null.
 */
package com.galrevia.studio.agent

data class AgentRunResult(
    val success: Boolean,
    val finalCode: String,
    val iterations: Int,
    val steps: List<AgentStepLog>,
    val stdout: List<String>,
    val diagnostics: List<String>,
    val error: String? = null
)
