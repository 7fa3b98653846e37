/*
 * Runs a generate, execute and repair loop: it asks an LlmClient for GalreVia code, runs that code
 * in an AiHardwareSandbox through the Lexer, Parser and Interpreter, and, when a run fails, sends
 * a diagnostic back to the model as a new user message. solveTask owns the loop and a growing chat
 * history that starts with a system prompt built from the sandbox's probe results and capability
 * scope. executeInSandbox reduces exceptions and certain sandbox diagnostic lines to one error
 * string, and buildDiagnostic maps that string to a CompilerErrorDiagnostic. Each attempt becomes
 * an AgentStepLog, and the sandbox's stdout and diagnostic lists are cleared before each run and
 * read after it.
 */
package com.galrevia.studio.agent

import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.core.ProgramNode
import com.galrevia.core.Token
import com.galrevia.studio.ai.CompilerErrorDiagnostic
import com.galrevia.studio.ai.StudioAiDiagnostics
import com.galrevia.studio.sandbox.AiHardwareSandbox

/**
 * maxFixAttempts limits the total number of LLM calls, not only the retries; a value of 0 or less
 * skips the loop entirely and returns failure with attempts 0 and an empty finalCode.
 */
class AiAgentController(
    val sandbox: AiHardwareSandbox,
    val llmClient: LlmClient,
    val maxFixAttempts: Int = 3
) {
    private val diagnosticsService = StudioAiDiagnostics()

    /**
     * Returns on the first attempt whose code runs with no error or on the first chat call that
     * throws, and otherwise stops after maxFixAttempts attempts; with the default 3, two failures
     * followed by a good run give three steps and attempts 3.
     */
    fun solveTask(userTask: String): AgentRunResult {
        val steps = mutableListOf<AgentStepLog>()
        val history = mutableListOf<ChatMessage>()

        // 1. Build system instruction prompt
        val systemPrompt = buildSystemPrompt()
        // History always opens with the system and user messages, and each failed attempt appends
        // the model's reply as assistant plus a correction as user, so the next chat call sees the
        // whole exchange.
        history.add(ChatMessage("system", systemPrompt))
        history.add(ChatMessage("user", userTask))

        var currentAttempt = 0
        var currentCode = ""

        while (currentAttempt < maxFixAttempts) {
            currentAttempt++
            // 2. Request code from the LLM
            val promptSent = history.last().content
            // promptSent is the newest user message: the task on the first attempt and the
            // correction prompt after that.
            val chatResponse = try {
                llmClient.chat(history)
            } catch (e: Exception) {
                // No AgentStepLog is added for this attempt, and the returned output still holds
                // what the previous attempt left, since the sandbox lists are cleared only after a
                // reply arrives.
                return AgentRunResult(
                    success = false,
                    finalCode = currentCode,
                    attempts = currentAttempt,
                    steps = steps,
                    stdoutLines = sandbox.stdoutLines.toList(),
                    diagnosticLines = sandbox.diagnosticLines.toList(),
                    errorReason = "LLM Communication failure: ${e.message}"
                )
            }

            val responseText = chatResponse.content
            val extractedCode = extractCode(responseText)
            // currentCode keeps the latest extracted code so that both failure results can report
            // it.
            currentCode = extractedCode

            // 3. Execute generated code inside AiHardwareSandbox
            sandbox.stdoutLines.clear()
            // Clearing both lists first means the returned output and the marker scan in
            // executeInSandbox reflect only this attempt.
            sandbox.diagnosticLines.clear()

            val executionError = executeInSandbox(extractedCode)
            if (executionError == null) {
                // Success!
                steps.add(
                    AgentStepLog(
                        attempt = currentAttempt,
                        promptSent = promptSent,
                        responseReceived = responseText,
                        extractedCode = extractedCode,
                        success = true
                    )
                )
                // toList copies the sandbox lists, so later clears do not change the returned
                // result.
                return AgentRunResult(
                    success = true,
                    finalCode = extractedCode,
                    attempts = currentAttempt,
                    steps = steps,
                    stdoutLines = sandbox.stdoutLines.toList(),
                    diagnosticLines = sandbox.diagnosticLines.toList()
                )
            } else {
                // Failure! Parse Compiler Error Diagnostic
                val diagnostic = buildDiagnostic(executionError, extractedCode)
                // The JSON form is both stored in the step log and pasted into the correction
                // prompt.
                val diagnosticJson = diagnostic.toJson()

                steps.add(
                    AgentStepLog(
                        attempt = currentAttempt,
                        promptSent = promptSent,
                        responseReceived = responseText,
                        extractedCode = extractedCode,
                        success = false,
                        diagnosticJson = diagnosticJson
                    )
                )

                // 4. Build self-correction prompt and retry
                history.add(ChatMessage("assistant", responseText))
                val correctionPrompt = """
                    Execution in AiHardwareSandbox failed!
                    Diagnostic Error:
                    $diagnosticJson

                    Please analyze this error and provide the complete fixed GalreVia code inside a ```galrevia code block.
                """.trimIndent()
                history.add(ChatMessage("user", correctionPrompt))
            }
        }

        // Reached only when every attempt failed at execution; errorReason names the attempt
        // limit.
        return AgentRunResult(
            success = false,
            finalCode = currentCode,
            attempts = currentAttempt,
            steps = steps,
            stdoutLines = sandbox.stdoutLines.toList(),
            diagnosticLines = sandbox.diagnosticLines.toList(),
            errorReason = "Max auto-fix attempts ($maxFixAttempts) reached without resolving error"
        )
    }

    /**
     * Returns null when the code lexes, parses and runs without throwing and the sandbox logged
     * none of the checked markers; otherwise returns the first error found.
     */
    private fun executeInSandbox(code: String): String? {
        try {
            val lexer = Lexer(code)
            val tokens: List<Token> = lexer.tokenize()
            val parser = Parser(tokens)
            val programNode: ProgramNode = parser.parse()
            val interpreter = Interpreter(sandbox)
            interpreter.execute(programNode)
        } catch (e: Throwable) {
            // Catching Throwable turns Errors as well as Exceptions into a string, and a throwable
            // with no message falls back to its toString.
            return e.message ?: e.toString()
        }

        // Scan diagnostics reported by the sandbox during execution
        val errorDiag = sandbox.diagnosticLines.firstOrNull { it.contains("SCOPE_VIOLATION") }
        // Markers are checked in a fixed order, so when SCOPE_VIOLATION and PERMISSION_DENIED both
        // appear, the scope violation line is returned.
        if (errorDiag != null) return errorDiag

        val permDenied = sandbox.diagnosticLines.firstOrNull { it.contains("PERMISSION_DENIED") }
        if (permDenied != null) return permDenied

        val watchdogErr = sandbox.diagnosticLines.firstOrNull { it.contains("EMERGENCY_STOP_TRIGGERED") }
        // Unlike the other two checks, this one returns fixed text rather than the sandbox line;
        // buildDiagnostic matches none of its specific cases on that text, so it gets the generic
        // SYNTAX_OR_RUNTIME_ERROR diagnostic.
        if (watchdogErr != null) return "FailSafe Watchdog: EMERGENCY_STOP_TRIGGERED"

        return null // Clean success!
    }

    private fun buildDiagnostic(rawError: String, code: String): CompilerErrorDiagnostic {
        if (rawError.contains("SCOPE_VIOLATION")) {
            return CompilerErrorDiagnostic(
                errorCode = "SCOPE_VIOLATION",
                fileName = "script.tds",
                lineNumber = findErrorLine(code, rawError),
                columnNumber = 1,
                message = rawError,
                expected = "Access only to allowed addresses/registers in CapabilityScope",
                actual = rawError,
                hint = "Consult Hardware Discovery. For I2C use Bosch BME280 address 0x76 (118). For Modbus use registers 100-200."
            )
        }
        // The E105 and E106 lines are found from the first line containing '+' or 'while', not
        // from any position in the error text.
        if (rawError.contains("TDS_E105_LSTRING_CONCAT_PROHIBITED")) {
            return CompilerErrorDiagnostic(
                errorCode = "TDS_E105",
                fileName = "script.tds",
                lineNumber = findErrorLine(code, "+"),
                columnNumber = 1,
                message = rawError,
                expected = "LString format with parameters: L\"KEY:Text {param}\"",
                actual = "Direct '+' concatenation with LString",
                hint = "Do not use + with LString. Use parameter substitution or plain string literals."
            )
        }
        if (rawError.contains("TDS_E106_STEP_LIMIT_EXCEEDED")) {
            return CompilerErrorDiagnostic(
                errorCode = "TDS_E106",
                fileName = "script.tds",
                lineNumber = findErrorLine(code, "while"),
                columnNumber = 1,
                message = rawError,
                expected = "Loops must terminate within step limit",
                actual = "Execution step limit (10,000,000) exceeded",
                hint = "Check loop termination condition or update step counter."
            )
        }
        if (rawError.contains("PERMISSION_DENIED")) {
            return CompilerErrorDiagnostic(
                errorCode = "PERMISSION_DENIED",
                fileName = "script.tds",
                lineNumber = 1,
                columnNumber = 1,
                message = rawError,
                expected = "Granted capability mask in HostSPI",
                actual = rawError,
                hint = "Request required capability bit or avoid forbidden subsystem call."
            )
        }
        return CompilerErrorDiagnostic(
            errorCode = "SYNTAX_OR_RUNTIME_ERROR",
            fileName = "script.tds",
            lineNumber = 1,
            columnNumber = 1,
            message = rawError,
            expected = "Valid GalreVia Core 1.1 syntax",
            actual = rawError,
            hint = "Check language directive, brackets, variable declarations and API methods."
        )
    }

    /**
     * Returns a 1-based line number, or 1 when nothing matches; for code "let a = 1\nwhile (a < 5)
     * {" and hint "while", the case-insensitive search finds index 1 and returns 2.
     */
    private fun findErrorLine(code: String, hint: String): Int {
        val lines = code.lines()
        val matchIndex = if (hint.contains("0x")) {
            lines.indexOfFirst { it.contains("read", ignoreCase = true) || it.contains("write", ignoreCase = true) }
        } else {
            lines.indexOfFirst { it.contains(hint, ignoreCase = true) }
        }
        return if (matchIndex != -1) matchIndex + 1 else 1
    }

    /**
     * Builds the system message from current sandbox state: the probe() results, a fixed
     * capability list and the allowed scope go to StudioAiDiagnostics as a discovery JSON, which
     * is embedded ahead of the syntax reference.
     */
    private fun buildSystemPrompt(): String {
        val adapters = sandbox.probe()
        val capabilities = listOf("I2C_READ", "I2C_WRITE", "PLC_READ", "PLC_WRITE", "SERIAL_RAW")
        // Addresses are rendered as uppercase hex, so 60 becomes 0x3C, and a range from 10 to 20
        // becomes 10..20.
        val allowedI2c = sandbox.capabilityScope.allowedI2cAddresses.joinToString { "0x${Integer.toHexString(it).uppercase()}" }
        val allowedModbus = sandbox.capabilityScope.allowedModbusRegisterRanges.joinToString { "${it.first}..${it.last}" }
        // An empty allow-list is shown as ALL.
        val scopeMap = "I2C: [${allowedI2c.ifEmpty { "ALL" }}], Modbus: [${allowedModbus.ifEmpty { "ALL" }}]"

        val discoveryReport = diagnosticsService.generateDiscoveryJson(adapters, capabilities, scopeMap)

        return """
            You are an expert autonomous embedded automation and robotics engineer generating GalreVia Core 1.1 code.

            Hardware Discovery & Environment:
            $discoveryReport

            GalreVia Core 1.1 Quick Syntax Reference:
            - Optional language header: 'language: ru;' or canonical English keywords.
            - Variable declarations: 'let a = 10', 'var b = 20'.
            - Control flow: 'if (cond) { ... } else { ... }', 'while (cond) { ... }'.
            - I2C Bus API:
              - I2C.read(address, register, length) -> ByteArray? (e.g. I2C.read(118, 208, 1) for BME280 @ 0x76)
              - I2C.write(address, register, data) -> Boolean
              CRITICAL: Only use granted I2C addresses (0x76 = 118). Accessing other addresses triggers SCOPE_VIOLATION!
            - Modbus PLC API:
              - PLC.modbusRead("127.0.0.1", register) -> Int (registers 100=boiler temp, 101=pump)
              - PLC.modbusWrite("127.0.0.1", register, value) -> Boolean
            - Watchdog & Safety:
              - WATCHDOG.feed()
              - WATCHDOG.emergencyStop()
            - Console:
              - print(value)
            - Localization Strings:
              - L"KEY:Default Text"
              CRITICAL: Direct '+' concatenation with LString is strictly prohibited (TDS_E105)!

            Instruction:
            Return the complete, working GalreVia code strictly inside a ```galrevia ... ``` block.
        """.trimIndent()
    }

    companion object {
        /**
         * Takes the first galrevia-tagged fenced block, then falls back to the first fenced block
         * of any kind, then to the whole reply, trimming the result in every case.
         */
        fun extractCode(text: String): String {
            // [\s\S]*? matches across newlines without DOTALL and stops at the nearest closing
            // fence, so only the first block is captured.
            val regex = "```galrevia\\s*([\\s\\S]*?)```".toRegex(RegexOption.IGNORE_CASE)
            val match = regex.find(text)
            return match?.groupValues?.get(1)?.trim() ?: run {
                val genericRegex = "```\\s*([\\s\\S]*?)```".toRegex()
                val genericMatch = genericRegex.find(text)
                genericMatch?.groupValues?.get(1)?.trim() ?: text.trim()
            }
        }
    }
}
