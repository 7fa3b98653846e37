/*
 * Produces a display copy of canonical English source in which keywords appear in Russian or
 * German, preceded by a "language: xx;" header. projectForDisplay removes any earlier header, then
 * scans the text character by character. Comments and quoted literals are copied verbatim, and
 * only whole identifiers found in the chosen map are replaced. An unrecognised language code
 * returns the input unchanged and adds no header.
 */
package com.galrevia.studio.editor

/**
 * Model-Projection Engine (Model-View-Projection)
 * Dynamically projects source code files for visual representation based on target language.
 * Replaces keyword tokens in the code string to show Russian/German keywords,
 * while the canonical code stays in ASCII English.
 */
class CodeProjector {

    companion object {
        val KEYWORDS_CANONICAL_TO_RU = mapOf(
            "if" to "если",
            "else" to "иначе",
            "while" to "пока",
            "let" to "пусть",
            "var" to "перем",
            "true" to "истина",
            "false" to "ложь",
            "null" to "пусто"
        )

        /**
         * Has no entry for "var", so that keyword stays in English in German output; "null" maps
         * to itself.
         */
        val KEYWORDS_CANONICAL_TO_DE = mapOf(
            "if" to "wenn",
            "else" to "sonst",
            "while" to "solange",
            "let" to "sei",
            "true" to "wahr",
            "false" to "falsch",
            "null" to "null"
        )
    }

    fun projectForDisplay(sourceCode: String, targetLanguage: String): String {
        // The code is matched case-insensitively: "RU" and "ru" both select the Russian map, and
        // the header below also uses the lowercased code.
        val mapping = when (targetLanguage.lowercase()) {
            "ru" -> KEYWORDS_CANONICAL_TO_RU
            "de" -> KEYWORDS_CANONICAL_TO_DE
            else -> return sourceCode // Canonical English or unmapped language: return as is
        }
        
        // Strip an existing language header before re-projecting
        val cleanSource = sourceCode.trimStart()
        // Only text up to the first ';' is dropped, so "language: ru;" followed by a newline and
        // "if x" leaves "if x". A header with no ';' is kept as code, and a new header is added in
        // front of it.
        val codeToProcess = if (cleanSource.startsWith("language:")) {
            val semiIdx = cleanSource.indexOf(';')
            if (semiIdx != -1) {
                // Only leading CR and LF are trimmed, so spaces after the ';' remain in the
                // output.
                cleanSource.substring(semiIdx + 1).trimStart('\r', '\n')
            } else {
                cleanSource
            }
        } else {
            cleanSource
        }

        val result = StringBuilder()
        result.append("language: ${targetLanguage.lowercase()};\n")
        
        var i = 0
        val len = codeToProcess.length
        
        while (i < len) {
            val c = codeToProcess[i]
            
            // Check for comments starting with `#` or `//`
            if (c == '#' || (c == '/' && i + 1 < len && codeToProcess[i+1] == '/')) {
                val endLineIdx = codeToProcess.indexOf('\n', i)
                if (endLineIdx != -1) {
                    val commentText = codeToProcess.substring(i, endLineIdx + 1)
                    result.append(commentText)
                    i = endLineIdx + 1
                } else {
                    result.append(codeToProcess.substring(i))
                    i = len
                }
                continue
            }

            // Multi-line comments `/* ... */`
            if (c == '/' && i + 1 < len && codeToProcess[i+1] == '*') {
                val endBlockIdx = codeToProcess.indexOf("*/", i + 2)
                if (endBlockIdx != -1) {
                    val commentText = codeToProcess.substring(i, endBlockIdx + 2)
                    result.append(commentText)
                    i = endBlockIdx + 2
                } else {
                    result.append(codeToProcess.substring(i))
                    i = len
                }
                continue
            }

            // Check for string literals
            if (c == '"' || c == '\'' || (c == 'L' && i + 1 < len && (codeToProcess[i+1] == '"' || codeToProcess[i+1] == '\''))) {
                val quoteChar = if (c == 'L') {
                    result.append('L')
                    i++
                    codeToProcess[i]
                } else {
                    c
                }
                result.append(quoteChar)
                i++
                
                while (i < len) {
                    val sc = codeToProcess[i]
                    result.append(sc)
                    // A backslash also copies the character after it, so an escaped quote does not
                    // end the literal. A literal left open runs to the end of the text.
                    if (sc == '\\' && i + 1 < len) {
                        i++
                        result.append(codeToProcess[i])
                    } else if (sc == quoteChar) {
                        i++
                        break
                    }
                    i++
                }
                continue
            }

            // Check for identifiers (keywords or words)
            if (c.isLetter() || c == '_') {
                val wordStart = i
                while (i < len && (codeToProcess[i].isLetterOrDigit() || codeToProcess[i] == '_')) {
                    i++
                }
                val word = codeToProcess.substring(wordStart, i)
                val lowerWord = word.lowercase()
                val replacement = mapping[lowerWord] ?: word
                result.append(replacement)
                continue
            }

            // Default character
            result.append(c)
            i++
        }

        return result.toString()
    }
}
