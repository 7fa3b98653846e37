/*
 * Holds one compiler error and renders it as JSON text in a fixed template. line and column appear
 * as bare numbers, and every other field is a quoted string.
 */
package com.galrevia.studio.ai

data class CompilerErrorDiagnostic(
    val status: String = "ERROR",
    val compilerVersion: String = "1.1.0",
    val errorCode: String,
    val fileName: String,
    val lineNumber: Int,
    val columnNumber: Int,
    val message: String,
    val expected: String,
    val actual: String,
    val hint: String
) {
    fun toJson(): String {
        // String values are escaped by jsonEscape. trimIndent removes the shared indentation so the
        // output starts with "{" at column zero, and the keys use snake_case names.
        return """
            {
              "status": "${jsonEscape(status)}",
              "compiler_version": "${jsonEscape(compilerVersion)}",
              "error_code": "${jsonEscape(errorCode)}",
              "file": "${jsonEscape(fileName)}",
              "line": $lineNumber,
              "column": $columnNumber,
              "message": "${jsonEscape(message)}",
              "expected": "${jsonEscape(expected)}",
              "actual": "${jsonEscape(actual)}",
              "suggestion": "${jsonEscape(hint)}"
            }
        """.trimIndent()
    }
}

/** Escapes a value for use inside a JSON string: quote, backslash and control characters. */
internal fun jsonEscape(value: String): String = value.map { c ->
    when (c) {
        '"', '\\' -> "\\$c"
        '\n' -> "\\n"
        '\r' -> "\\r"
        '\t' -> "\\t"
        else -> if (c.code < 0x20) String.format("\\u%04x", c.code) else c.toString()
    }
}.joinToString("")
