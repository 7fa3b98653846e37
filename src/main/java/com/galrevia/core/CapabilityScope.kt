/*
 * Holds allow-lists per hardware and network category and answers whether a given address, ID
 * pair, UUID, register or port is permitted. Each check passes outright when its list is empty, so
 * UNRESTRICTED, built from all defaults, permits everything.
 */
package com.galrevia.core

// An empty allow-list means that category is unrestricted.
data class CapabilityScope(
    val allowedI2cAddresses: Set<Int> = emptySet(),
    val allowedUsbVidPid: Set<Pair<Int, Int>> = emptySet(),
    val allowedBleServiceUuids: Set<String> = emptySet(),
    val allowedModbusRegisterRanges: List<IntRange> = emptyList(),
    val allowedSerialPorts: Set<String> = emptySet(),
    val allowedNetworkHosts: Set<String> = emptySet(),
) {
    fun isI2cAddressAllowed(address: Int): Boolean {
        return allowedI2cAddresses.isEmpty() || address in allowedI2cAddresses
    }

    fun isUsbVidPidAllowed(vid: Int, pid: Int): Boolean {
        return allowedUsbVidPid.isEmpty() || (vid to pid) in allowedUsbVidPid
    }

    fun isBleServiceAllowed(uuid: String): Boolean {
        // UUIDs compare case-insensitively, so "ABC" matches "abc"; the other checks use exact
        // equality.
        return allowedBleServiceUuids.isEmpty() || allowedBleServiceUuids.any { it.equals(uuid, ignoreCase = true) }
    }

    fun isModbusRegisterAllowed(register: Int): Boolean {
        // With ranges 0..9 and 100..199, register 150 passes and 50 fails.
        return allowedModbusRegisterRanges.isEmpty() || allowedModbusRegisterRanges.any { register in it }
    }

    fun isSerialPortAllowed(port: String): Boolean {
        return allowedSerialPorts.isEmpty() || port in allowedSerialPorts
    }

    companion object {
        val UNRESTRICTED = CapabilityScope()
    }
}
