/*
 * Checks the studio layer. It covers CodeProjector rewriting keywords for display and projected
 * scripts still running in AiHardwareSandbox. It also covers the sandbox's simulated I2C and
 * Modbus registers with their permission and scope checks, and AiAgentController.extractCode
 * picking code out of a model reply.
 */
package com.galrevia.studio

import com.galrevia.core.CapabilityScope
import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.core.TransportType
import com.galrevia.studio.agent.AiAgentController
import com.galrevia.studio.editor.CodeProjector
import com.galrevia.studio.sandbox.AiHardwareSandbox
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StudioTest {

    @Test
    fun projectsKeywordsButNotStringsOrComments() {
        val source = "let on = true // if else\nif (on) { print(\"while let\", L'var: null') } else { var x = null }\n/* let */"
        val projector = CodeProjector()
        // Only keywords and the literals true and null change. Text in strings, L-strings, line
        // comments and block comments keeps its English words, and a language header is added in
        // front.
        assertEquals(
            "language: ru;\nпусть on = истина // if else\nесли (on) { print(\"while let\", L'var: null') } иначе { перем x = пусто }\n/* let */",
            projector.projectForDisplay(source, "ru")
        )
        // An existing header is replaced, not stacked, and the target code is matched regardless
        // of case. TRUE maps like true, the identifier On is left alone and the word after # stays
        // as written.
        assertEquals(
            "language: de;\nsei on = wahr # while\nwenn (On) { }",
            projector.projectForDisplay("language: ru;\nlet on = TRUE # while\nif (On) { }", "DE")
        )
        // English and an unsupported language both return the source unchanged.
        assertEquals(source, projector.projectForDisplay(source, "en"))
        assertEquals(source, projector.projectForDisplay(source, "fr"))
    }

    @Test
    fun projectedScriptStillRuns() {
        val projected = CodeProjector().projectForDisplay("let n = 0\nwhile (n < 3) { n++ }\nif (n == 3) { print(\"ok\") }", "de")
        val sandbox = AiHardwareSandbox()
        // The header that the projector adds is what lets the Lexer accept the German keywords.
        Interpreter(sandbox).execute(Parser(Lexer(projected).tokenize()).parse())
        assertEquals(listOf("ok"), sandbox.stdoutLines)
    }

    @Test
    fun sandboxServesAndKeepsVirtualRegisters() {
        // The scope allows I2C device 0x76, written as 118 in the script, and Modbus registers 100
        // to 200.
        val sandbox = AiHardwareSandbox(scope = CapabilityScope(allowedI2cAddresses = setOf(0x76), allowedModbusRegisterRanges = listOf(100..200)))
        val interpreter = Interpreter(sandbox)
        interpreter.execute(
            Parser(
                Lexer(
                    """
                    let chip = I2C.read(118, 208, 1)
                    let temp = PLC.modbusRead("127.0.0.1", 100)
                    let pump = PLC.modbusRead("127.0.0.1", 101)
                    let wrote = PLC.modbusWrite("127.0.0.1", 150, 42)
                    let back = PLC.modbusRead("127.0.0.1", 150)
                    let unset = I2C.read(118, 1, 3)
                    let outside = I2C.read(60, 0, 1)
                    let far = PLC.modbusWrite("127.0.0.1", 300, 1)
                    """.trimIndent()
                ).tokenize()
            ).parse()
        )
        val g = interpreter.globals
        assertArrayEquals(byteArrayOf(0x60), g["chip"] as ByteArray)
        // Registers 100 and 101 start at 245 and 1. The write to 150 is kept, so the later read
        // returns 42.
        assertEquals(listOf(245, 1, true, 42), listOf(g["temp"], g["pump"], g["wrote"], g["back"]))
        // An unwritten I2C register reads as zeros of the requested length.
        assertArrayEquals(ByteArray(3), g["unset"] as ByteArray)
        // Out-of-scope calls return null for reads and false for writes, and each logs a scope
        // violation.
        assertNull(g["outside"])
        assertEquals(false, g["far"])
        assertEquals(
            listOf(
                "SecurityException: SCOPE_VIOLATION: Address 0x3C not in I2C scope",
                "SecurityException: SCOPE_VIOLATION: Modbus register 300 not in scope"
            ),
            sandbox.diagnosticLines
        )

        // Direct calls on the sandbox share the register store that the scripts use.
        assertEquals(true, sandbox.i2cWrite(0x76, 0xF4, byteArrayOf(0x27)))
        assertArrayEquals(byteArrayOf(0x27), sandbox.i2cRead(0x76, 0xF4, 1))

        // With capabilities 4, both the PLC write and the I2C read are denied, and each logs one
        // permission line.
        val readOnly = AiHardwareSandbox(capabilities = 4)
        assertEquals(false, readOnly.plcModbusWrite("h", 100, 1))
        assertEquals(null, readOnly.i2cRead(0x76, 0xD0, 1))
        assertEquals(
            listOf("SecurityException: PERMISSION_DENIED [PLC_WRITE]", "SecurityException: PERMISSION_DENIED [I2C_READ]"),
            readOnly.diagnosticLines
        )

        // probe lists the simulated adapters in a fixed order: I2C, Modbus over TCP, then BLE.
        val adapters = sandbox.probe()
        assertEquals(listOf("sim_i2c_0", "sim_modbus_tcp", "sim_ble_hci"), adapters.map { it.id })
        assertEquals(listOf(TransportType.I2C, TransportType.NETWORK_TCP, TransportType.BLE), adapters.map { it.type })
        assertEquals("Virtual I2C Bus (BME280 @ 0x76)", adapters.first().details)
    }

    @Test
    fun extractsTheGalreviaBlockFirst() {
        // A block fenced as galrevia wins over an earlier block in another language, and its
        // header line is kept.
        assertEquals(
            "language: ru;\nпусть t = 1",
            AiAgentController.extractCode("Here:\n```python\nx = 1\n```\n```galrevia\nlanguage: ru;\nпусть t = 1\n```")
        )
        // The content of an untagged fence, or bare text, is used trimmed.
        assertEquals("let a = 1", AiAgentController.extractCode("```\nlet a = 1\n```"))
        assertEquals("let a = 1", AiAgentController.extractCode("  let a = 1 "))
    }
}
