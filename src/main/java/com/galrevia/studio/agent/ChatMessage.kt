/*
 * Holds one chat turn: a role label with its message text.
 */
package com.galrevia.studio.agent

data class ChatMessage(
    val role: String, // "user", "assistant", "system"
    val content: String
)
