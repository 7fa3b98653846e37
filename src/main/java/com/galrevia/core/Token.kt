/*
 * Token record holding its kind, an optional payload and its source position.
 */
package com.galrevia.core

data class Token(
    val type: TokenType,
    val value: Any?,
    val line: Int,
    val col: Int
)
