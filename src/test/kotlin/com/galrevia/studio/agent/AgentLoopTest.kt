/*
 * Drives OpenAiCompatibleLlmClient and AiAgentController against the local server from
 * startLlmStandIn. That server answers each turn with the next fenced block from the task text, so
 * a task can script a failing attempt followed by a fixed one. Each test gets its own server on a
 * free port, started before the test and stopped after it.
 */
package com.galrevia.studio.agent

import com.galrevia.core.CapabilityScope
import com.galrevia.studio.sandbox.AiHardwareSandbox
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import stubs.startLlmStandIn
import java.net.ServerSocket

class AgentLoopTest {
    private lateinit var server: HttpServer
    private lateinit var baseUrl: String

    @Before
    fun start() {
        // Port 0 makes the server bind a free port, which is then read back from
        // server.address.port.
        server = startLlmStandIn(0)
        baseUrl = "http://127.0.0.1:${server.address.port}/v1"
    }

    @After
    fun stop() = server.stop(0)

    private val fence = "```"

    @Test
    fun clientReturnsTheReplyContentAndThrowsOnAnErrorStatus() {
        // The backslash, tab and non-ASCII characters check that request and reply survive JSON
        // encoding unchanged.
        val text = "print(\"a \\\\ b\")\n\tпусть t = 'ü'"
        val reply = OpenAiCompatibleLlmClient(baseUrl, "llama3", "key")
            .chat(listOf(ChatMessage("system", "sys"), ChatMessage("user", "task:\n${fence}galrevia\n$text\n$fence")))
        // The server answers with the first fenced block of the user message, rewrapped in a
        // galrevia fence.
        assertEquals("${fence}galrevia\n$text\n$fence", reply.content)
        // rawJson keeps the whole response body, where the server echoes the requested model.
        assertTrue(reply.rawJson!!.contains("\"model\":\"llama3\""))

        try {
            // The server answers 404 on any path but /v1/chat/completions, and the client's
            // exception reports both the status and the body.
            OpenAiCompatibleLlmClient(baseUrl.removeSuffix("/v1") + "/v2").chat(listOf(ChatMessage("user", "x")))
            fail("expected an HTTP error")
        } catch (e: RuntimeException) {
            assertTrue(e.message, e.message!!.startsWith("LLM request failed (HTTP 404): Not found: POST /v2/chat/completions"))
        }
    }

    @Test
    fun agentFixesAScopeViolationOnTheSecondAttempt() {
        // The first block reads address 60, which is 0x3C and outside the scope. The second block
        // is sent after one failure and reads 118, which is 0x76.
        val task = """
            Read the BME280 chip id.
            ${fence}galrevia
            let id = I2C.read(60, 208, 1)
            $fence
            ${fence}galrevia
            language: ru;
            пусть id = I2C.read(118, 208, 1)
            если (id != пусто) { print("chip ok") }
            $fence
        """.trimIndent()
        val sandbox = AiHardwareSandbox(scope = CapabilityScope(allowedI2cAddresses = setOf(0x76)))
        val result = AiAgentController(sandbox, OpenAiCompatibleLlmClient(baseUrl)).solveTask(task)

        assertTrue(result.errorReason, result.success)
        assertEquals(2, result.attempts)
        assertEquals(listOf(false, true), result.steps.map { it.success })
        // The failing step's diagnostic JSON carries the error code and message, and the next
        // prompt includes it word for word.
        val diagnostic = result.steps[0].diagnosticJson!!
        assertTrue(diagnostic, diagnostic.contains("\"error_code\": \"SCOPE_VIOLATION\""))
        assertTrue(diagnostic, diagnostic.contains("Address 0x3C not in I2C scope"))
        assertTrue(result.steps[1].promptSent.contains(diagnostic))
        assertEquals(listOf("chip ok"), result.stdoutLines)
        assertTrue(result.finalCode.startsWith("language: ru;"))
    }

    @Test
    fun agentGivesUpAfterMaxAttemptsOrWhenTheServerIsUnreachable() {
        // The server keeps returning its last block, so the syntax error repeats until both
        // attempts are used.
        val failing = AiAgentController(AiHardwareSandbox(), OpenAiCompatibleLlmClient(baseUrl), maxFixAttempts = 2)
            .solveTask("${fence}galrevia\nlet x = (1\n$fence")
        assertFalse(failing.success)
        assertEquals(2, failing.steps.size)
        assertEquals("Max auto-fix attempts (2) reached without resolving error", failing.errorReason)
        assertTrue(failing.steps[1].diagnosticJson!!.contains("SYNTAX_OR_RUNTIME_ERROR"))
        val concat = AiAgentController(AiHardwareSandbox(), OpenAiCompatibleLlmClient(baseUrl), maxFixAttempts = 1)
            .solveTask("${fence}galrevia\nlet s = L\"hi: Hello\" + \"!\"\n$fence")
        // The diagnostic for a refused L-string join has an expected field that shows the literal
        // form with a key.
        val diagnostic = JsonParser.parseString(concat.steps[0].diagnosticJson).asJsonObject
        assertEquals("LString format with parameters: L\"KEY:Text {param}\"", diagnostic["expected"].asString)

        // The socket is closed when use ends, so nothing listens on that port. The client fails to
        // connect and no step is recorded.
        val freePort = ServerSocket(0).use { it.localPort }
        val unreachable = AiAgentController(AiHardwareSandbox(), OpenAiCompatibleLlmClient("http://127.0.0.1:$freePort/v1"))
            .solveTask("anything")
        assertFalse(unreachable.success)
        assertEquals(0, unreachable.steps.size)
        assertTrue(unreachable.errorReason!!.startsWith("LLM Communication failure"))
    }
}
