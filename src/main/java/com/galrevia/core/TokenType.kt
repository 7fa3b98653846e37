/*
 * Every token kind: literals, identifiers, keywords, operators, delimiters, separators and end
 * marker.
 */
package com.galrevia.core

enum class TokenType {
    INT, LONG, FLOAT, STRING, LSTRING, BOOLEAN, NULL,
    IDENTIFIER,

    LET, VAR, IF, ELSE, WHILE,

    PLUS, MINUS, STAR, SLASH, PERCENT,
    ASSIGN, COLON_ASSIGN,
    EQ, NEQ, LT, LTE, GT, GTE,
    AND, OR, NOT, INC, DEC,

    LPAREN, RPAREN, LBRACKET, RBRACKET, LBRACE, RBRACE,
    /**
     * The parser treats NEWLINE and SEMICOLON alike, and expects EOF last.
     */
    COMMA, DOT, SEMICOLON, NEWLINE, EOF
}
