/*
 * Sends a chat history to a model and returns its reply, possibly throwing IOException.
 */
package com.galrevia.studio.agent

import java.io.IOException

interface LlmClient {
    @Throws(IOException::class)
    fun chat(messages: List<ChatMessage>): ChatResponse
}
