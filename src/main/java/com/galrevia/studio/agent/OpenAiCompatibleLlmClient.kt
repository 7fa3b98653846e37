/*
 * Sends a chat conversation to an OpenAI-style chat completions endpoint and returns the
 * assistant's reply text. chat builds the endpoint URL, sets the headers and timeouts, and writes
 * the body that buildJsonPayload produces, with every string passed through escapeJson. It then
 * reads either the success stream or the error stream and hands the raw text to
 * parseContentFromResponse. The only shared state is the constructor values, and every call opens
 * its own connection.
 */
package com.galrevia.studio.agent

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class OpenAiCompatibleLlmClient(
    val baseUrl: String = "http://127.0.0.1:11434/v1",
    val modelName: String = "llama3",
    val apiKey: String = "",
    val timeoutMs: Int = 30000
) : LlmClient {

    @Throws(IOException::class)
    override fun chat(messages: List<ChatMessage>): ChatResponse {
        // Trailing slashes are stripped so a base such as ".../v1/" still yields
        // ".../v1/chat/completions" and not a double slash.
        val endpoint = baseUrl.trimEnd('/') + "/chat/completions"
        val url = URL(endpoint)
        val conn = url.openConnection() as HttpURLConnection

        conn.requestMethod = "POST"
        // Both timeouts use timeoutMs, but the read timeout limits each wait for data, so a whole
        // call can last longer than timeoutMs.
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        conn.setRequestProperty("Accept", "application/json")
        // A blank or whitespace-only key sends no Authorization header at all.
        if (apiKey.isNotBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $apiKey")
        }

        val requestBodyStr = buildJsonPayload(messages)

        // The body has to be fully written and the stream closed before responseCode is read,
        // because reading the status is what completes the request.
        OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { writer ->
            writer.write(requestBodyStr)
            writer.flush()
        }

        val code = conn.responseCode
        val isSuccess = code in 200..299
        val stream = if (isSuccess) {
            conn.inputStream
        } else {
            // errorStream can be null when a failing response has no body, so that case throws
            // with just the status code and endpoint.
            conn.errorStream ?: throw RuntimeException("HTTP $code from $endpoint with empty body")
        }

        // The whole body is read into memory as UTF-8, and the stream is closed afterwards.
        val responseText = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }

        // For a non-2xx status, the server's body text becomes part of the exception message.
        if (!isSuccess) {
            throw RuntimeException("LLM request failed (HTTP $code): $responseText")
        }

        val extractedContent = parseContentFromResponse(responseText)

        // The response holds the extracted text, the full raw body and the configured modelName.
        return ChatResponse(
            extractedContent,
            responseText,
            modelName
        )
    }

    /**
     * Messages keep their order. One message with role "user" and content "hi" gives
     * {"model":"llama3","messages":[{"role":"user","content":"hi"}],"temperature":0.1}, and an
     * empty list gives "messages":[].
     */
    private fun buildJsonPayload(messages: List<ChatMessage>): String {
        val messagesJson = messages.joinToString(",") { msg ->
            """{"role":"${escapeJson(msg.role)}","content":"${escapeJson(msg.content)}"}"""
        }
        return """{"model":"${escapeJson(modelName)}","messages":[$messagesJson],"temperature":0.1}"""
    }

    private fun escapeJson(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\b' -> sb.append("\\b")
                '\u000c' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    if (c.code in 0..0x1f) {
                        sb.append(String.format("\\u%04x", c.code))
                    } else {
                        sb.append(c)
                    }
                }
            }
        }
        return sb.toString()
    }

    companion object {
        /**
         * Parses the content field out of an OpenAI format JSON:
         * {"choices":[{"message":{"role":"assistant","content":"..."}}]}
         */
        fun parseContentFromResponse(json: String): String {
            // Only the first "content" key in the text is used. If there is no key, no colon or its
            // value does not open with a quote, the whole input is returned unchanged.
            val contentIdx = json.indexOf("\"content\"")
            if (contentIdx == -1) return json

            // 9 is the length of "content" including its two quotes, so the search for the colon
            // starts right after the key.
            val colonIdx = json.indexOf(':', contentIdx + 9)
            if (colonIdx == -1) return json

            var startQuote = -1
            for (i in colonIdx + 1 until json.length) {
                if (json[i] == '"') {
                    startQuote = i
                    break
                }
                // A value that is not a string, such as null, has no opening quote of its own.
                if (!json[i].isWhitespace()) break
            }
            if (startQuote == -1) return json

            val sb = StringBuilder()
            // Decoding stops at the first unescaped quote. If there is none, everything up to the
            // end of the text is returned.
            var i = startQuote + 1
            while (i < json.length) {
                val c = json[i]
                // A backslash that is the last character fails this test, so it is appended as a
                // plain character below.
                if (c == '\\' && i + 1 < json.length) {
                    val next = json[i + 1]
                    if (next == '"') {
                        sb.append('"')
                        i += 2
                    } else if (next == '\\') {
                        sb.append('\\')
                        i += 2
                    } else if (next == '/') {
                        sb.append('/')
                        i += 2
                    } else if (next == 'b') {
                        sb.append('\b')
                        i += 2
                    } else if (next == 'f') {
                        sb.append('\u000c')
                        i += 2
                    } else if (next == 'n') {
                        sb.append('\n')
                        i += 2
                    } else if (next == 'r') {
                        sb.append('\r')
                        i += 2
                    } else if (next == 't') {
                        sb.append('\t')
                        i += 2
                    } else if (next == 'u' && i + 5 < json.length) {
                        val hex = json.substring(i + 2, i + 6)
                        try {
                            val codePoint = hex.toInt(16)
                            sb.append(codePoint.toChar())
                        } catch (e: Exception) {
                            sb.append("\\u").append(hex)
                        }
                        i += 6
                    } else {
                        sb.append(c)
                        i++
                    }
                } else if (c == '"') {
                    break
                } else {
                    sb.append(c)
                    i++
                }
            }
            return sb.toString()
        }
    }
}
