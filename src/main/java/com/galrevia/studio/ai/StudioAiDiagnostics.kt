/*
 * Builds the discovery JSON from a fixed runtime block plus the caller's capabilities, scope
 * summary and adapter list. String values are escaped by jsonEscape before they go into the
 * templates.
 */
package com.galrevia.studio.ai

import com.galrevia.core.TransportAdapterInfo

class StudioAiDiagnostics {
    /**
     * Builds the AI discovery JSON describing the runtime,
     * the active capabilities and the hardware adapters.
     */
    fun generateDiscoveryJson(
        adapters: List<TransportAdapterInfo>,
        activeCapabilities: List<String>,
        grantedScopeSummary: String
    ): String {
        // Each adapter becomes an object with "available" written as a bare boolean. Because the
        // entries are joined with commas, an empty list gives [].
        val adapterJsonList = adapters.joinToString(",") { a ->
            """{"id":"${jsonEscape(a.id)}","type":"${a.type}","available":${a.available},"details":"${jsonEscape(a.details)}"}"""
        }
        // Each capability is wrapped in quotes, so ["a","b"] comes from the list a and b.
        val capsJson = activeCapabilities.joinToString(",") { "\"${jsonEscape(it)}\"" }

        // The runtime block is constant, and only the capabilities and adapters sections change
        // between calls.
        return """
            {
              "runtime": {
                "name": "GalreVia Studio AI Environment",
                "version": "1.1.0",
                "target": "Desktop/Android Hybrid"
              },
              "capabilities": {
                "active": [$capsJson],
                "scope_summary": "${jsonEscape(grantedScopeSummary)}"
              },
              "hardware_adapters": [$adapterJsonList]
            }
        """.trimIndent()
    }
}
