/*
 * Fixed set of transport kinds that an adapter record can carry.
 */
package com.galrevia.core

enum class TransportType {
    I2C,
    SPI,
    SERIAL_USB,
    BLE,
    NETWORK_TCP,
    CAN
}
