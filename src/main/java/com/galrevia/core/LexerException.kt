/*
 * Lexer error whose message appends the 1-based line and column where it was found.
 */
package com.galrevia.core

class LexerException(message: String, val line: Int, val col: Int) : Exception(
    "LexerError: $message at line $line, col $col"
)
