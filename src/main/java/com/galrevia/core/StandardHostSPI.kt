/*
 * Default HostSPI with mutable capability settings and in-memory lists for stdout and diagnostic
 * lines.
 */
package com.galrevia.core

open class StandardHostSPI(
    override var capabilities: Int = 1,
    override var capabilityScope: CapabilityScope = CapabilityScope.UNRESTRICTED
) : HostSPI {
    override val stdoutLines = mutableListOf<String>()
    override val diagnosticLines = mutableListOf<String>()
}
