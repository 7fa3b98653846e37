/*
 * Turns script source text into a flat list of tokens ending with EOF, and records the 1-based
 * line and column where each token starts. The constructor strips a leading byte-order mark and
 * settles the keyword language, taken either from the caller or from a "language: xx;" directive
 * on the first line. tokenize then skips that directive and scans the rest one character at a
 * time. The English keywords are always active, and "ru", "de" or "es" add a localized set. pos,
 * line, col and parenDepth are instance state that tokenize advances, so a second call starts at
 * the end of the source and returns only EOF.
 */
package com.galrevia.core

import java.math.BigInteger

class Lexer(sourceCode: String, forcedLanguage: String? = null) {
    /**
     * Removing the byte-order mark here keeps it out of directive detection and out of the scan,
     * where it would reach the unexpected-character error.
     */
    private val source = if (sourceCode.startsWith("\uFEFF")) sourceCode.substring(1) else sourceCode
    private var pos = 0
    private var line = 1
    private var col = 1
    /**
     * One nesting count shared by ( and [. While it is above zero, newlines are dropped rather
     * than turned into separators; braces open blocks, whose lines stay separate statements.
     */
    private var parenDepth = 0
    
    /**
     * A caller-supplied language wins; otherwise the first line is inspected. Any code with no
     * entry in LOCALIZED_KEYWORDS, including the default "en", leaves only the canonical keywords
     * in effect.
     */
    var activeLanguage: String = forcedLanguage ?: detectLanguageDirective()
        private set

    /**
     * Only the trimmed first line is examined. The directive must begin it and end with a
     * semicolon, so "  language: DE;" yields "de". Letters, underscores and hyphens are accepted
     * in the code.
     */
    private fun detectLanguageDirective(): String {
        val firstLine = source.lines().firstOrNull()?.trim() ?: ""
        val match = Regex("^language:\\s*([a-zA-Z_\\-]+)\\s*;").find(firstLine)
        if (match != null) {
            return match.groupValues[1].lowercase()
        }
        return "en"
    }

    companion object {
        /**
         * Localized tables keyed by lowercase word. Both truth words of a language map to BOOLEAN,
         * and tokenize decides which value each one carries.
         */
        private val LOCALIZED_KEYWORDS = mapOf(
            "ru" to mapOf(
                "если" to TokenType.IF, "иначе" to TokenType.ELSE, "пока" to TokenType.WHILE,
                "пусть" to TokenType.LET, "перем" to TokenType.VAR, "истина" to TokenType.BOOLEAN,
                "ложь" to TokenType.BOOLEAN, "пусто" to TokenType.NULL
            ),
            "de" to mapOf(
                "wenn" to TokenType.IF, "sonst" to TokenType.ELSE, "solange" to TokenType.WHILE,
                "sei" to TokenType.LET, "wahr" to TokenType.BOOLEAN, "falsch" to TokenType.BOOLEAN,
                "null" to TokenType.NULL
            ),
            "es" to mapOf(
                "si" to TokenType.IF, "sino" to TokenType.ELSE, "mientras" to TokenType.WHILE,
                "sea" to TokenType.LET, "verdadero" to TokenType.BOOLEAN, "falso" to TokenType.BOOLEAN,
                "nulo" to TokenType.NULL
            )
        )

        /**
         * These are consulted before the localized table, so a word found in both, such as German
         * "null", always resolves here.
         */
        private val CANONICAL_KEYWORDS = mapOf(
            "let" to TokenType.LET, "var" to TokenType.VAR, "if" to TokenType.IF,
            "else" to TokenType.ELSE, "while" to TokenType.WHILE, "true" to TokenType.BOOLEAN,
            "false" to TokenType.BOOLEAN, "null" to TokenType.NULL
        )
    }

    /**
     * Looks ahead without consuming and returns null past the end, which every scanning loop uses
     * as its stop condition.
     */
    private fun peek(offset: Int = 0): Char? {
        return if (pos + offset < source.length) source[pos + offset] else null
    }

    /**
     * Inside the main loop every character is consumed through here, which keeps line and col in
     * step: a newline bumps line and resets col to 1.
     */
    private fun advance(): Char? {
        val char = peek()
        if (char != null) {
            pos++
            if (char == '\n') {
                line++
                col = 1
            } else {
                col++
            }
        }
        return char
    }

    /**
     * Consumes the next character only when it equals expected; the two-character operators such
     * as "==" and ":=" are built with it.
     */
    private fun match(expected: Char): Boolean {
        return if (peek() == expected) {
            advance()
            true
        } else {
            false
        }
    }

    fun tokenize(): List<Token> {
        val tokens = mutableListOf<Token>()
        
        // Pre-process language directive
        val trimmedStart = source.substring(pos).trimStart()
        // The directive is skipped only when the first non-whitespace text is "language:".
        // Everything up to and including the first semicolon is consumed.
        if (trimmedStart.startsWith("language:")) {
            val endIdx = source.indexOf(';', pos)
            if (endIdx != -1) {
                val skipped = source.substring(pos, endIdx + 1)
                // The skipped text bypasses advance, so line and col are replayed by hand to keep
                // the positions of later tokens correct.
                for (c in skipped) {
                    if (c == '\n') {
                        line++
                        col = 1
                    } else {
                        col++
                    }
                }
                pos = endIdx + 1
            }
        }

        while (pos < source.length) {
            // The start position is captured before anything is consumed, so multi-character
            // tokens report where they began.
            val startLine = line
            val startCol = col
            val char = peek()!!

            // Skip whitespace (except newlines)
            if (char == ' ' || char == '\t' || char == '\r') {
                advance()
                continue
            }

            // Single-line comments: // or #
            if (char == '#' || (char == '/' && peek(1) == '/')) {
                // The loop stops at the newline without consuming it, so the newline branch still
                // runs and can emit a separator.
                while (peek() != null && peek() != '\n') {
                    advance()
                }
                continue
            }

            // Multi-line comments: /* */
            if (char == '/' && peek(1) == '*') {
                advance() // /
                advance() // *
                while (peek() != null) {
                    if (peek() == '*' && peek(1) == '/') {
                        break
                    }
                    advance()
                }
                if (peek() != null) {
                    advance() // *
                    advance() // /
                }
                continue
            }

            // Newline handling (Statement separator)
            if (char == '\n') {
                advance()
                
                // If we are inside parentheses or brackets, newlines are ignored!
                if (parenDepth > 0) {
                    continue
                }

                // No NEWLINE is emitted before the first token, so leading blank lines produce
                // nothing.
                if (tokens.isNotEmpty()) {
                    val last = tokens.last().type
                    // If last token is a binary operator, assignment, comma, dot, semicolon or already newline, don't add another
                    val skipTokens = setOf(
                        TokenType.PLUS, TokenType.MINUS, TokenType.STAR, TokenType.SLASH, TokenType.PERCENT,
                        TokenType.ASSIGN, TokenType.COLON_ASSIGN, TokenType.EQ, TokenType.NEQ,
                        TokenType.LT, TokenType.LTE, TokenType.GT, TokenType.GTE,
                        TokenType.AND, TokenType.OR, TokenType.COMMA, TokenType.DOT,
                        TokenType.NEWLINE, TokenType.SEMICOLON
                    )
                    if (last !in skipTokens) {
                        tokens.add(Token(TokenType.NEWLINE, "\n", startLine, startCol))
                    }
                }
                continue
            }

            // Numbers (INT, FLOAT, LONG)
            if (char.isDigit()) {
                val sb = StringBuilder()
                var isFloat = false
                
                while (true) {
                    val c = peek() ?: break
                    if (c.isDigit() || c == '.' || c == 'L' || c == 'l') {
                        if (c == '.') {
                            // A dot joins the number only once, and only when a digit follows it.
                            // So "3.14" is a FLOAT, "3." is INT 3 then DOT, and "1.2.3" is FLOAT
                            // 1.2, DOT, INT 3.
                            if (isFloat || peek(1)?.isDigit() != true) {
                                break
                            }
                            isFloat = true
                            sb.append(c)
                            advance()
                        } else if (c == 'L' || c == 'l') {
                            // The suffix ends the literal, and the digits gathered so far become a
                            // LONG, so "42L" gives 42.
                            advance() // consume the L/l suffix
                            val longStr = sb.toString()
                            val bigL = BigInteger(longStr)
                            // 9223372036854775808 is one above Long.MAX_VALUE. It is emitted as
                            // Long.MIN_VALUE, which has the same 64-bit pattern, instead of being
                            // passed to toLong.
                            if (bigL == BigInteger("9223372036854775808")) {
                                tokens.add(Token(TokenType.LONG, Long.MIN_VALUE, startLine, startCol))
                            } else {
                                tokens.add(Token(TokenType.LONG, longStr.toLongOrNull() ?: throw LexerException("Integer literal out of range: $longStr", startLine, startCol), startLine, startCol))
                            }
                            // Clearing the buffer stops the INT/FLOAT emission below from adding a
                            // second token for the same digits.
                            sb.setLength(0) // clear buffer
                            break
                        } else {
                            sb.append(c)
                            advance()
                        }
                    } else {
                        break
                    }
                }
                
                if (sb.isNotEmpty()) {
                    if (isFloat) {
                        val floatStr = sb.toString()
                        tokens.add(Token(TokenType.FLOAT, floatStr.toDouble(), startLine, startCol))
                    } else {
                        val intStr = sb.toString()
                        val bigInt = BigInteger(intStr)
                        // 2147483648 (one above Int.MAX_VALUE) becomes INT Int.MIN_VALUE. Other
                        // values beyond the Int range, such as 3000000000, become LONG, and
                        // everything else is INT.
                        if (bigInt == BigInteger("2147483648")) {
                            tokens.add(Token(TokenType.INT, Int.MIN_VALUE, startLine, startCol))
                        } else if (bigInt > BigInteger.valueOf(Int.MAX_VALUE.toLong()) || bigInt < BigInteger.valueOf(Int.MIN_VALUE.toLong())) {
                            tokens.add(Token(TokenType.LONG, intStr.toLongOrNull() ?: throw LexerException("Integer literal out of range: $intStr", startLine, startCol), startLine, startCol))
                        } else {
                            tokens.add(Token(TokenType.INT, intStr.toInt(), startLine, startCol))
                        }
                    }
                }
                continue
            }

            // Strings (STRING)
            if (char == '"' || char == '\'') {
                // Either quote opens a string but only the same one closes it, so the other kind
                // may appear unescaped inside, as in "it's".
                val quote = char
                advance()
                val sb = StringBuilder()
                while (peek() != null && peek() != quote) {
                    val c = advance()!!
                    // An invalid escape is reported at the position after the escaped character,
                    // not at the start of the string.
                    if (c == '\\') {
                        val escaped = advance()
                        when (escaped) {
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            '\\' -> sb.append('\\')
                            '"' -> sb.append('"')
                            '\'' -> sb.append('\'')
                            else -> throw LexerException("Invalid escape sequence: \\$escaped", line, col)
                        }
                    } else {
                        sb.append(c)
                    }
                }
                // Reaching the end of input without the closing quote raises an error that points
                // at the string's opening position.
                if (peek() != quote) {
                    throw LexerException("Unterminated string literal", startLine, startCol)
                }
                advance() // closing quote
                tokens.add(Token(TokenType.STRING, sb.toString(), startLine, startCol))
                continue
            }

            // Localized Strings (LSTRING) - L"Key: Default Text"
            if (char == 'L' && (peek(1) == '"' || peek(1) == '\'')) {
                advance() // L
                val quote = advance()!!
                val sb = StringBuilder()
                while (peek() != null && peek() != quote) {
                    val c = advance()!!
                    if (c == '\\') {
                        val escaped = advance()
                        // Unlike plain strings, an unknown escape keeps its character, so "\r"
                        // yields 'r' and "\:" yields ':'.
                        when (escaped) {
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            '\\' -> sb.append('\\')
                            '"' -> sb.append('"')
                            '\'' -> sb.append('\'')
                            else -> sb.append(escaped)
                        }
                    } else {
                        sb.append(c)
                    }
                }
                if (peek() == quote) advance()
                
                // Parse "Key: Default Text"
                val fullRaw = sb.toString()
                // The text is split at the first colon only and both parts are trimmed. L"greet:
                // Hello: world" gives key "greet" and default "Hello: world"; L"Welcome" uses
                // "Welcome" for both.
                val colonIdx = fullRaw.indexOf(':')
                val (key, default) = if (colonIdx != -1) {
                    Pair(fullRaw.substring(0, colonIdx).trim(), fullRaw.substring(colonIdx + 1).trim())
                } else {
                    Pair(fullRaw.trim(), fullRaw.trim())
                }
                tokens.add(Token(TokenType.LSTRING, LString(key, default), startLine, startCol))
                continue
            }

            // Identifiers and Keywords (IDENTIFIER)
            if (char.isLetter() || char == '_') {
                val sb = StringBuilder()
                while (true) {
                    val c = peek() ?: break
                    // Digits and underscores may follow the first letter, so "x_1" is a single
                    // identifier.
                    if (c.isLetterOrDigit() || c == '_') {
                        sb.append(c)
                        advance()
                    } else {
                        break
                    }
                }
                val word = sb.toString()
                // Lowercasing makes keywords case-insensitive, so "IF" and "Wahr" match, while an
                // IDENTIFIER token keeps the original spelling.
                val wordLower = word.lowercase()
                
                // Check keywords (Canonical)
                val canonicalKeyword = CANONICAL_KEYWORDS[wordLower]
                if (canonicalKeyword != null) {
                    val value: Any? = when (canonicalKeyword) {
                        // Only "true" gives true; the other canonical BOOLEAN word, "false", gives
                        // false.
                        TokenType.BOOLEAN -> wordLower == "true"
                        TokenType.NULL -> null
                        else -> word
                    }
                    tokens.add(Token(canonicalKeyword, value, startLine, startCol))
                } else {
                    // Check localized keywords for current active language
                    val langMap = LOCALIZED_KEYWORDS[activeLanguage]
                    if (langMap != null && langMap.containsKey(wordLower)) {
                        val type = langMap[wordLower]!!
                        val value: Any? = when (type) {
                            // The localized truth words are listed explicitly; any other localized
                            // BOOLEAN word, such as "ложь", gives false.
                            TokenType.BOOLEAN -> wordLower == "истина" || wordLower == "wahr" || wordLower == "verdadero"
                            TokenType.NULL -> null
                            else -> word
                        }
                        tokens.add(Token(type, value, startLine, startCol))
                    } else {
                        tokens.add(Token(TokenType.IDENTIFIER, word, startLine, startCol))
                    }
                }
                continue
            }

            // Operators and punctuation
            advance() // consume the operator char
            when (char) {
                '+' -> {
                    if (match('+')) {
                        tokens.add(Token(TokenType.INC, "++", startLine, startCol))
                    } else {
                        tokens.add(Token(TokenType.PLUS, "+", startLine, startCol))
                    }
                }
                '-' -> {
                    if (match('-')) {
                        tokens.add(Token(TokenType.DEC, "--", startLine, startCol))
                    } else {
                        tokens.add(Token(TokenType.MINUS, "-", startLine, startCol))
                    }
                }
                '*' -> tokens.add(Token(TokenType.STAR, "*", startLine, startCol))
                '/' -> tokens.add(Token(TokenType.SLASH, "/", startLine, startCol))
                '%' -> tokens.add(Token(TokenType.PERCENT, "%", startLine, startCol))
                '=' -> {
                    if (match('=')) {
                        tokens.add(Token(TokenType.EQ, "==", startLine, startCol))
                    } else {
                        tokens.add(Token(TokenType.ASSIGN, "=", startLine, startCol))
                    }
                }
                ':' -> {
                    // A lone ':' is not a token; only ":=" is accepted.
                    if (match('=')) {
                        tokens.add(Token(TokenType.COLON_ASSIGN, ":=", startLine, startCol))
                    } else {
                        throw LexerException("Unexpected token ':'", startLine, startCol)
                    }
                }
                '!' -> {
                    if (match('=')) {
                        tokens.add(Token(TokenType.NEQ, "!=", startLine, startCol))
                    } else {
                        tokens.add(Token(TokenType.NOT, "!", startLine, startCol))
                    }
                }
                '<' -> {
                    if (match('=')) {
                        tokens.add(Token(TokenType.LTE, "<=", startLine, startCol))
                    } else {
                        tokens.add(Token(TokenType.LT, "<", startLine, startCol))
                    }
                }
                '>' -> {
                    if (match('=')) {
                        tokens.add(Token(TokenType.GTE, ">=", startLine, startCol))
                    } else {
                        tokens.add(Token(TokenType.GT, ">", startLine, startCol))
                    }
                }
                '&' -> {
                    if (match('&')) {
                        tokens.add(Token(TokenType.AND, "&&", startLine, startCol))
                    } else {
                        throw LexerException("Unexpected token '&'", startLine, startCol)
                    }
                }
                '|' -> {
                    if (match('|')) {
                        tokens.add(Token(TokenType.OR, "||", startLine, startCol))
                    } else {
                        throw LexerException("Unexpected token '|'", startLine, startCol)
                    }
                }
                '(' -> {
                    // Both opening brackets share one counter, so a mismatched pair such as "(]"
                    // still brings it back to zero.
                    parenDepth++
                    tokens.add(Token(TokenType.LPAREN, "(", startLine, startCol))
                }
                ')' -> {
                    // The decrement stops at zero, so a stray closer cannot leave the count
                    // negative, and later newlines keep acting as separators.
                    if (parenDepth > 0) parenDepth--
                    tokens.add(Token(TokenType.RPAREN, ")", startLine, startCol))
                }
                '[' -> {
                    parenDepth++
                    tokens.add(Token(TokenType.LBRACKET, "[", startLine, startCol))
                }
                ']' -> {
                    if (parenDepth > 0) parenDepth--
                    tokens.add(Token(TokenType.RBRACKET, "]", startLine, startCol))
                }
                '{' -> {
                    tokens.add(Token(TokenType.LBRACE, "{", startLine, startCol))
                }
                '}' -> {
                    tokens.add(Token(TokenType.RBRACE, "}", startLine, startCol))
                }
                ',' -> tokens.add(Token(TokenType.COMMA, ",", startLine, startCol))
                '.' -> tokens.add(Token(TokenType.DOT, ".", startLine, startCol))
                ';' -> tokens.add(Token(TokenType.SEMICOLON, ";", startLine, startCol))
                else -> throw LexerException("Unexpected character: $char", startLine, startCol)
            }
        }

        // EOF carries the position just past the last consumed character.
        tokens.add(Token(TokenType.EOF, null, line, col))
        return tokens
    }
}
