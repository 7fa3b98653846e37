/*
 * Gives each capability its own bit, 0 through 15, so several can be OR-ed into one Int mask and
 * tested with AND.
 */
package com.galrevia.core

object Capabilities {
    const val NET_READ: Int = 1 shl 0
    const val NET_SCAN: Int = 1 shl 1
    const val PLC_READ: Int = 1 shl 2
    const val PLC_WRITE: Int = 1 shl 3
    const val BT_ACCESS: Int = 1 shl 4
    const val HARDWARE: Int = 1 shl 5
    const val UI_CORE: Int = 1 shl 6
    const val BACKGROUND: Int = 1 shl 7
    const val I2C_READ: Int = 1 shl 8
    const val I2C_WRITE: Int = 1 shl 9
    const val SPI_TRANSFER: Int = 1 shl 10
    /**
     * Bit order differs from declaration order here and below, so go by the values.
     */
    const val CAN_BUS: Int = 1 shl 12
    const val SERIAL_RAW: Int = 1 shl 11
    const val DRIVER_INSTALL: Int = 1 shl 15
    const val ROBOT_MOTION: Int = 1 shl 13
    const val ROBOT_OVERRIDE: Int = 1 shl 14
}
