/*
 * Parse error whose message appends token position and type when known.
 */
package com.galrevia.core

class ParseException(message: String, val token: Token?) : Exception(
    "ParseError: $message" +
        (token?.let { " at line ${it.line}, col ${it.col} (token: ${it.type})" } ?: "")
)
