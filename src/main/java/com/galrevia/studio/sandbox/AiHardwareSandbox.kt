/*
 * Simulates an I2C bus and a Modbus PLC as in-memory maps, so calls through the host SPI can be
 * exercised without devices. Each read or write first passes checkCapability with its own bit,
 * then the capability scope, and only then touches the maps. A refusal returns null, false or -1,
 * and a scope refusal also appends a diagnostic line. Writes change the same maps that later reads
 * return.
 */
package com.galrevia.studio.sandbox

import com.galrevia.core.Capabilities
import com.galrevia.core.CapabilityScope
import com.galrevia.core.StandardHostSPI
import com.galrevia.core.TransportAdapterInfo
import com.galrevia.core.TransportType

import java.util.Locale

/**
 * AI-Hardware Sandbox: BLE/I²C/Modbus Digital Twin Simulation Layer
 *
 * Validates multi-protocol data flow using simulated hardware transports
 * before physical connection. Enforces CapabilityScope per-request so the
 * AI agent operating on this sandbox can only access approved registers.
 */
class AiHardwareSandbox(
    capabilities : Int = 2828,
    scope        : CapabilityScope = CapabilityScope.UNRESTRICTED
) : StandardHostSPI(capabilities, scope) {

    // ── Virtual I²C register bank (simulated device at 0x76 — BME280) ──────
    val virtualI2cRegisters : MutableMap<Int, MutableMap<Int, ByteArray>> = mutableMapOf(
        0x76 to mutableMapOf(
            0xD0 to byteArrayOf(0x60),           // chip ID (BME280)
            0xF7 to byteArrayOf(0x50, 0x00, 0x00, 0x80.toByte(), 0x00, 0x00, 0x80.toByte(), 0x00)
        )
    )

    // ── Virtual Modbus holding registers (PLC slave simulation) ─────────────
    val virtualModbusRegisters : MutableMap<Int, Int> = mutableMapOf(
        0x0064 to 245,
        0x0065 to 1
    )

    /**
     * The adapter list is fixed and always reports every adapter as available, whatever the
     * register maps hold.
     */
    override fun probe(): List<TransportAdapterInfo> = listOf(
        TransportAdapterInfo(
            id = "sim_i2c_0", type = TransportType.I2C,
            available = true,
            details = "Virtual I2C Bus (BME280 @ 0x76)"
        ),
        TransportAdapterInfo(
            id = "sim_modbus_tcp", type = TransportType.NETWORK_TCP,
            available = true,
            details = "Virtual Modbus PLC Gateway @ 127.0.0.1:502"
        ),
        TransportAdapterInfo(
            id = "sim_ble_hci", type = TransportType.BLE,
            available = true,
            details = "Virtual BLE GATT Host"
        )
    )

    override fun i2cRead(address: Int, register: Int, length: Int): ByteArray? {
        if (!checkCapability(Capabilities.I2C_READ, "I2C_READ")) return null
        // The scope is checked only after the capability passes, so a capability refusal never
        // adds this scope message.
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines += "SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase(Locale.ROOT)} not in I2C scope"
            return null
        }
        // A stored register is returned whatever its size, so length is ignored: reading 0xF7 with
        // length 2 still yields its eight bytes. Only an unset register or unknown address gives
        // length zero bytes.
        return virtualI2cRegisters[address]?.get(register)
            ?: ByteArray(length)   // return zeros for unset register
    }

    override fun i2cWrite(address: Int, register: Int, data: ByteArray): Boolean {
        if (!checkCapability(Capabilities.I2C_WRITE, "I2C_WRITE")) return false
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines += "SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase(Locale.ROOT)} not in I2C scope"
            return false
        }
        // getOrPut creates an empty bank for a new address, and the array is stored as given.
        virtualI2cRegisters.getOrPut(address) { mutableMapOf() }[register] = data
        return true
    }

    /**
     * host is ignored, and an unset register reads as 0, unlike the -1 refusal.
     */
    override fun plcModbusRead(host: String, reg: Int): Int {
        if (!checkCapability(Capabilities.PLC_READ, "PLC_READ")) return -1
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines += "SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope"
            return -1
        }
        return virtualModbusRegisters[reg] ?: 0
    }

    override fun plcModbusWrite(host: String, reg: Int, value: Int): Boolean {
        if (!checkCapability(Capabilities.PLC_WRITE, "PLC_WRITE")) return false
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines += "SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope"
            return false
        }
        // Any Int is stored without range limits.
        virtualModbusRegisters[reg] = value
        return true
    }
}
