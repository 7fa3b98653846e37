/*
 * Exercises the language end to end. Each test feeds source through Lexer, Parser and Interpreter,
 * usually through run or eval. It then checks the globals, the host's stdoutLines and
 * diagnosticLines, or the message and position of a thrown error. StandardHostSPI collects printed
 * lines and security messages, so a check that reads those lists builds its own host to keep them
 * apart. The tests cover number widening, truthiness, localised keywords, lexer and parse errors,
 * the step limit, JSON maps and lists, host capability gates and localised string literals.
 */
package com.galrevia.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class LanguageTest {

    /**
     * Runs the whole pipeline on one interpreter and returns it so callers can read its globals.
     * The large default step budget keeps ordinary scripts well under the limit, and a test can
     * lower it to force the stop.
     */
    private fun run(src: String, host: HostSPI = StandardHostSPI(), maxSteps: Long = 10_000_000L): Interpreter {
        val interpreter = Interpreter(host, maxSteps)
        interpreter.execute(Parser(Lexer(src).tokenize()).parse())
        return interpreter
    }

    /**
     * Binds the expression to r in a new interpreter, so each call starts from empty globals.
     */
    private fun eval(expr: String): Any? = run("let r = $expr").globals["r"]

    /**
     * Returns the caught throwable when it is a T and rethrows anything else, so an unexpected
     * error still fails the test with its own trace.
     */
    private inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw e
        }
        // Reached only when block finished without throwing. JUnit's fail is declared void, so the
        // extra throw gives the function an ending path for its return type T.
        fail("expected ${T::class.simpleName}")
        throw AssertionError()
    }

    @Test
    fun runsAScriptIntoTheHostsStdout() {
        val host = StandardHostSPI()
        // The loop adds 0, 2, 4 and 6, so total is 12 and i ends at 4. Then !(i != 4) is true and
        // the if branch runs. print joins its arguments with no separator and prints 12 / 4.0 as
        // 3.0.
        val interpreter = run(
            """
            let total = 0
            var i = 0
            while (i < 4) {
                total := total + i * 2
                i++
            }
            let down = 3
            down--
            if (total >= 12 && !(i != 4) || false) {
                print("total=", total, " avg=", total / 4.0)
            } else {
                print("wrong")
            }
            """.trimIndent(), host
        )
        assertEquals(listOf("total=12 avg=3.0"), host.stdoutLines)
        // down-- on 3 leaves the Int 2.
        assertEquals(2, interpreter.globals["down"])

        // Globals survive into the next program run on the same interpreter.
        interpreter.execute(Parser(Lexer("print(total + down)").tokenize()).parse())
        assertEquals("14", host.stdoutLines.last())
    }

    @Test
    fun arithmeticWidensIntToLongAndDouble() {
        // Int overflow widens instead of wrapping: Int.MAX_VALUE + 1 comes back as a Long, and so
        // do products and differences past the Int range.
        assertEquals(2147483648L, eval("2147483647 + 1"))
        assertEquals(10000000000L, eval("100000 * 100000"))
        assertEquals(-2147483649L, eval("-2147483647 - 2"))
        assertEquals(5, eval("2 + 3"))
        // Integer division comes back as a Long even for two Ints, while one Double operand gives
        // a Double.
        assertEquals(3L, eval("7 / 2"))
        assertEquals(3.5, eval("7 / 2.0"))
        assertEquals(1L, eval("7.5 % 2"))
        assertEquals(5L, eval("2L + 3"))
        // A string on either side turns + into concatenation.
        assertEquals("1x", eval("1 + \"x\""))
        assertEquals(-7, eval("-(3 + 4)"))
    }

    @Test
    fun divisionByZeroGivesNullForIntegersAndInfinityForDoubles() {
        // Integer division or remainder by zero yields null instead of throwing, while a Double
        // dividend follows IEEE rules.
        assertNull(eval("1 / 0"))
        assertNull(eval("5 % 0"))
        assertEquals(Double.POSITIVE_INFINITY, eval("1.0 / 0"))
        val host = StandardHostSPI()
        run("print(1.0 / 0)", host)
        assertEquals("Infinity", host.stdoutLines.single())
    }

    @Test
    fun truthinessAndEqualityAcrossTypes() {
        val host = StandardHostSPI()
        run(
            """
            if (0) { print("0") }
            if (0.0) { print("0.0") }
            if ("") { print("empty") }
            if (null) { print("null") }
            if ("a") { print("a") }
            if (JSON.parse('{}')) { print("map") }
            """.trimIndent(), host
        )
        // 0, 0.0, the empty string and null are falsy. A non-empty string is truthy, and so is the
        // empty map from JSON.parse.
        assertEquals(listOf("a", "map"), host.stdoutLines)
        // Numbers compare by value across Int, Long and Double, but a string never equals a
        // number.
        assertEquals(true, eval("1 == 1.0"))
        assertEquals(true, eval("1 == 1L"))
        assertEquals(false, eval("\"1\" == 1"))
        assertEquals(true, eval("null == null"))
        assertEquals(true, eval("null != 0"))
        // As Doubles both values round to the same number, so true here shows the two Longs are
        // compared exactly.
        assertEquals(true, eval("9223372036854775807L > 9223372036854775806L"))
        assertEquals(false, eval("\"b\" > \"a\""))
    }

    @Test
    fun localisedKeywordsJoinTheEnglishOnes() {
        val ru = StandardHostSPI()
        // The header line turns on Russian keywords and literals, and English if still works after
        // it.
        run("language: ru;\nпусть t = 5\nесли (t > 3) { print(истина) } иначе { print(ложь) }\nif (t == 5) { print(\"en\") }", ru)
        assertEquals(listOf("true", "en"), ru.stdoutLines)

        val de = StandardHostSPI()
        run("language: de;\nsei n = 0\nsolange (n < 2) { n++ }\nwenn (n == 2) { print(wahr) } sonst { print(falsch) }", de)
        assertEquals(listOf("true"), de.stdoutLines)

        val es = StandardHostSPI()
        val interpreter = Interpreter(es)
        // The second Lexer argument picks the language without a header line.
        interpreter.execute(Parser(Lexer("sea v = nulo\nsi (v == null) { print(verdadero) }", "es").tokenize()).parse())
        assertEquals(listOf("true"), es.stdoutLines)

        // Without the header the Russian words are plain identifiers.
        assertEquals(TokenType.IDENTIFIER, Lexer("если").tokenize().first().type)
    }

    @Test
    fun lexerErrorsCarryTheirPosition() {
        // The message carries the text of the bad escape and a 1-based line and column.
        assertEquals(
            "LexerError: Invalid escape sequence: \\q at line 2, col 12",
            failure<LexerException> { Lexer("let a = 1\nlet s = \"\\q\"").tokenize() }.message
        )
        val unterminated = failure<LexerException> { Lexer("let s = 'abc").tokenize() }
        // An unterminated string is reported at its opening quote: "let s = " is 8 characters, so
        // the quote sits at column 9.
        assertEquals(1 to 9, unterminated.line to unterminated.col)
        // A lone colon outside the language header is rejected at its own column, 3.
        assertEquals(1 to 3, failure<LexerException> { Lexer("a : 1").tokenize() }.let { it.line to it.col })
        // A single & or | is not an operator, and the message quotes the character.
        assertTrue(failure<LexerException> { Lexer("a & b").tokenize() }.message!!.contains("'&'"))
        assertTrue(failure<LexerException> { Lexer("a | b").tokenize() }.message!!.contains("'|'"))
        // "let " takes columns 1 to 4, so @ is at column 5.
        assertEquals(
            "LexerError: Unexpected character: @ at line 1, col 5",
            failure<LexerException> { Lexer("let @ = 1").tokenize() }.message
        )
    }

    @Test
    fun parseErrorsCarryLineColumnAndToken() {
        fun parse(src: String) = failure<ParseException> { Parser(Lexer(src).tokenize()).parse() }
        assertEquals(
            "ParseError: Expected '=' in variable declaration, got INT at line 2, col 7 (token: INT)",
            parse("let a = 1\nlet b 2").message
        )
        // The exception keeps the offending token itself, here the second integer after a finished
        // declaration.
        assertEquals("INT", parse("let x = 1 2").token!!.type.name)
        assertTrue(parse("f() = 1").message!!.contains("Invalid assignment target"))
        // A postfix update only takes a plain identifier, so a member access is refused at parse
        // time.
        assertTrue(parse("a.b++").message!!.contains("Invalid update target"))
        assertTrue(parse("if (a) { b = 1").message!!.contains("Expected '}', got EOF"))
        assertTrue(parse("let y = (1 + ").message!!.contains("Unexpected token in expression: EOF"))
    }

    @Test
    fun stepLimitStopsTheHostAndLStringConcatIsRefused() {
        val host = StandardHostSPI()
        // With a budget of 50 steps the endless loop throws, and the host records one emergency
        // stop line.
        val e = failure<RuntimeException> { run("let i = 0\nwhile (true) { i++ }", host, maxSteps = 50) }
        assertTrue(e.message!!.startsWith("TDS_E106_STEP_LIMIT_EXCEEDED"))
        assertEquals(listOf("EMERGENCY_STOP_TRIGGERED"), host.diagnosticLines)

        // Joining a localised string with + throws rather than yielding plain text.
        val concat = failure<RuntimeException> { run("let s = L\"hi: Hello\" + \"!\"") }
        assertTrue(concat.message!!.startsWith("TDS_E105_LSTRING_CONCAT_PROHIBITED"))
    }

    @Test
    fun jsonMapsAndListsAreReadAndWritten() {
        val host = StandardHostSPI()
        // Property syntax and bracket syntax read the same map key. The first print concatenates
        // pump, true, 2 and 1.5 into one line.
        val interpreter = run(
            """
            let cfg = JSON.parse('{"name": "pump", "limits": [1, 2], "on": true, "gain": 1.5}')
            print(cfg.name, cfg["on"], cfg.limits[1], cfg.gain)
            cfg.name = "valve"
            cfg["mode"] = 3
            cfg.limits[4] = 9
            cfg.limits[0] = 7
            print(cfg.missing, cfg.limits[10])
            """.trimIndent(), host
        )
        // Reading a missing key or an index past the end gives null rather than an error.
        assertEquals(listOf("pumptrue21.5", "nullnull"), host.stdoutLines)
        val cfg = interpreter.globals["cfg"] as Map<*, *>
        assertEquals("valve", cfg["name"])
        assertEquals(3, cfg["mode"])
        // Writing index 4 of the two-element list fills indices 2 and 3 with null. The write to
        // index 0 then replaces 1 with 7.
        assertEquals(listOf(7, 2, null, null, 9), cfg["limits"])
        // An array at the top level parses to null; only an object gives a value.
        assertNull(eval("JSON.parse('[1]')"))
        // Commas and brackets inside quoted strings do not split values, and whole numbers come
        // back as Int.
        assertEquals(
            mapOf("msg" to "a, b [c]", "tags" to listOf("x, y", "z"), "n" to 1),
            eval("JSON.parse('{\"msg\": \"a, b [c]\", \"tags\": [\"x, y\", \"z\"], \"n\": 1}')")
        )
    }

    @Test
    fun hostCallsPassTheirCapabilityAndScopeGates() {
        // A host with a wide capability mask and a narrow scope: I2C 0x76, Modbus registers 100 to
        // 200 and one serial port.
        val all = StandardHostSPI(
            capabilities = 0xFFFF,
            capabilityScope = CapabilityScope(
                allowedI2cAddresses = setOf(0x76),
                allowedModbusRegisterRanges = listOf(100..200),
                allowedSerialPorts = setOf("/dev/ttyS0")
            )
        )
        val calls = mapOf(
            "UI.log(\"x\")" to true, "UI.toast(\"y\")" to true, "PLC.modbusRead(\"h\", 150)" to 1234,
            "PLC.modbusWrite(\"h\", 150, 1)" to true, "AI.ask(\"q\")" to "AI_OK: q", "PHONE.beep()" to true,
            "I2C.read(118, 0, 2)" to 2, "I2C.write(118, 1, 0)" to true, "NET.ping(\"h\")" to 12.5f,
            "NET.httpGet(\"u\")" to "HTTP_OK: u", "WATCHDOG.feed()" to true, "BT.readLine()" to "BT_OK",
            "SERIAL.write(\"/dev/ttyS0\", 0)" to true, "SERIAL.read(\"/dev/ttyS0\")" to 0
        )
        // Each call runs in its own program on the shared host. Byte arrays are compared by
        // length, so a 2-byte I2C.read expects 2.
        for ((call, expected) in calls) {
            val value = run("let v = $call", all).globals["v"]
            assertEquals(call, expected, if (value is ByteArray) value.size else value)
        }
        assertTrue(all.diagnosticLines.isEmpty())

        // 118 is 0x76 and passes, while 60 is 0x3C. Register 201 is one past the end of the range.
        // Each violation adds one line to diagnosticLines.
        run("let a = I2C.read(60, 0, 1)\nlet b = PLC.modbusRead(\"h\", 201)\nlet c = SERIAL.read(\"/dev/ttyS9\")", all)
        assertEquals(
            listOf(
                "SecurityException: SCOPE_VIOLATION: Address 0x3C not in I2C scope",
                "SecurityException: SCOPE_VIOLATION: Modbus register 201 not in scope",
                "SecurityException: SCOPE_VIOLATION: Serial port /dev/ttyS9 not in scope"
            ),
            all.diagnosticLines
        )

        // The default host holds only NET_READ: a denied call logs once, before any scope check.
        val plain = StandardHostSPI()
        // The denied PLC read yields -1 and the denied send yields false, while NET.ping is
        // allowed and still answers.
        val denied = run("let a = PLC.modbusRead(\"h\", 999)\nlet b = BT.send(\"x\")\nlet c = NET.ping(\"h\")", plain)
        assertEquals(-1, denied.globals["a"])
        assertEquals(false, denied.globals["b"])
        assertEquals(12.5f, denied.globals["c"])
        assertEquals(
            listOf("SecurityException: PERMISSION_DENIED [PLC_READ]", "SecurityException: PERMISSION_DENIED [BT_ACCESS]"),
            plain.diagnosticLines
        )
    }

    @Test
    fun localisedStringLiteralsFormatWithTranslations() {
        val literal = Lexer("L\"greet: Hello {name}: welcome\"").tokenize().first().value as LString
        // The key is the text before the first colon, and later colons stay in the text.
        assertEquals(LString("greet", "Hello {name}: welcome"), literal)
        val withParams = literal.copy(params = mapOf("name" to "Ivan"))
        // format with no language fills {name} into the default text.
        assertEquals("Hello Ivan: welcome", withParams.format())
        // The upper-case code still finds the lower-case "ru" table, and the translated template
        // gets the same parameters.
        assertEquals("Привет, Ivan", withParams.format("RU", mapOf("ru" to mapOf("greet" to "Привет, {name}"))))
        // A null parameter prints as null, and a language with no table falls back to the default
        // text.
        assertEquals("Hello null: welcome", literal.copy(params = mapOf("name" to null)).format("de"))

        val host = StandardHostSPI()
        run("print(L\"bye: Goodbye\")", host)
        // Printing an L-string outputs its default text without the key.
        assertEquals("Goodbye", host.stdoutLines.single())
    }
}
