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
        // Values are inserted exactly as given. trimIndent removes the shared indentation so the
        // output starts with "{" at column zero, and the keys use snake_case names.
        return """
            {
              "status": "$status",
              "compiler_version": "$compilerVersion",
              "error_code": "$errorCode",
              "file": "$fileName",
              "line": $lineNumber,
              "column": $columnNumber,
              "message": "$message",
              "expected": "$expected",
              "actual": "$actual",
              "suggestion": "$hint"
            }
        """.trimIndent()
    }
}
