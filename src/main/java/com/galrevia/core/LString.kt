/*
 * Builds a localised message: format looks up key in the lowercase-language dictionary, else uses
 * defaultText, then fills {name} slots from params.
 */
package com.galrevia.core

/**
 * LString: Lokalizacyjny string system dla TDS.
 */
data class LString(
    val key: String,
    val defaultText: String,
    val params: Map<String, Any?> = emptyMap()
) {
    fun format(
        lang: String = "en",
        translationsMap: Map<String, Map<String, String>> = emptyMap()
    ): String {
        val langDict = translationsMap[lang.lowercase()]
        var text = langDict?.get(key) ?: defaultText
        for ((k, v) in params) {
            // Null params print as null.
            text = text.replace("{$k}", v?.toString() ?: "null")
        }
        return text
    }
}
