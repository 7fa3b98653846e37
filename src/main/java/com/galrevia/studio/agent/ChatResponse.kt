/*
 * Carries a model reply's text, plus optional raw JSON and model name.
 */
package com.galrevia.studio.agent

data class ChatResponse(
    val content: String,
    val rawJson: String? = null,
    val model: String? = null
)
