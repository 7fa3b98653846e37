/*
 * Selects whether AndroidHostSPI dispatches to the sandbox or the device path.
 */
package com.galrevia.studio.android

/**
 * Mode selection for hardware interaction.
 */
enum class StudioHardwareMode {
    SANDBOX_SIMULATION,
    REAL_HARDWARE
}
