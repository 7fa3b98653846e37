/*
 * Routes script I/O either to an in-memory simulation sandbox or to an Android-side path, chosen
 * by mode. Every I2C and Modbus call follows the same chain: a capability-bit check, then a check
 * against capabilityScope, then a dispatch on mode. Each rejection returns null, false or -1, and
 * a scope failure also appends a line to diagnosticLines. Outside simulation, reads and writes
 * return fixed values and touch no bus; only probe queries the system. mode is a var, so switching
 * it affects the very next call.
 */
package com.galrevia.studio.android

import android.content.Context
import android.hardware.usb.UsbManager
import com.galrevia.core.Capabilities
import com.galrevia.core.CapabilityScope
import com.galrevia.core.HostSPI
import com.galrevia.core.TransportAdapterInfo
import com.galrevia.core.TransportType
import com.galrevia.studio.sandbox.AiHardwareSandbox

/**
 * Host Service Provider Interface (SPI) implementation for Android.
 * Uses the simulation sandbox in sandbox mode and Android hardware otherwise.
 */
class AndroidHostSPI(
    val context: Context,
    var mode: StudioHardwareMode = StudioHardwareMode.SANDBOX_SIMULATION,
    // Default policy bitmask, including PLC read/write (4, 8) and I2C read/write (256, 512)
    override var capabilities: Int = 2828,
    override var capabilityScope: CapabilityScope = CapabilityScope(
        allowedI2cAddresses = setOf(0x76),
        allowedModbusRegisterRanges = listOf(100..200)
    )
) : HostSPI {

    override val stdoutLines = mutableListOf<String>()
    override val diagnosticLines = mutableListOf<String>()

    /**
     * Created once from the capabilities and scope held at construction; reassigning those
     * properties later changes the checks in this class but is not passed on to the sandbox.
     */
    private val sandbox = AiHardwareSandbox(capabilities, capabilityScope)

    override fun i2cRead(address: Int, register: Int, length: Int): ByteArray? {
        if (!checkCapability(Capabilities.I2C_READ, "I2C_READ")) return null
        // Runs only after the capability check passes, so a call without the bit never produces
        // this message. The address prints as uppercase hex, e.g. 0x3c becomes "0x3C".
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return null
        }
        return if (mode == StudioHardwareMode.SANDBOX_SIMULATION) {
            sandbox.i2cRead(address, register, length)
        } else {
            // Hardware mode returns zeroed bytes
            ByteArray(length) { 0x00 }
        }
    }

    /**
     * Uses the same check order as i2cRead; outside simulation it reports success without sending
     * data anywhere.
     */
    override fun i2cWrite(address: Int, register: Int, data: ByteArray): Boolean {
        if (!checkCapability(Capabilities.I2C_WRITE, "I2C_WRITE")) return false
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return false
        }
        return if (mode == StudioHardwareMode.SANDBOX_SIMULATION) {
            sandbox.i2cWrite(address, register, data)
        } else {
            true
        }
    }

    override fun watchdogFeed(): Boolean {
        return true
    }

    /**
     * Only records a marker in diagnosticLines; no transport is stopped and mode is unchanged.
     */
    override fun emergencyStop() {
        diagnosticLines.add("EMERGENCY_STOP_TRIGGERED")
    }

    /**
     * Returns -1 when the capability or scope check fails; outside simulation it returns the
     * constant 1234 for any host and register.
     */
    override fun plcModbusRead(host: String, reg: Int): Int {
        if (!checkCapability(Capabilities.PLC_READ, "PLC_READ")) return -1
        // With the default scope of 100..200, register 150 passes and register 201 is rejected
        // with this message.
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return -1
        }
        return if (mode == StudioHardwareMode.SANDBOX_SIMULATION) {
            sandbox.plcModbusRead(host, reg)
        } else {
            1234
        }
    }

    /**
     * Outside simulation, an accepted write returns true but stores nothing, so a later
     * plcModbusRead still returns 1234.
     */
    override fun plcModbusWrite(host: String, reg: Int, value: Int): Boolean {
        if (!checkCapability(Capabilities.PLC_WRITE, "PLC_WRITE")) return false
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return false
        }
        return if (mode == StudioHardwareMode.SANDBOX_SIMULATION) {
            sandbox.plcModbusWrite(host, reg, value)
        } else {
            true
        }
    }

    override fun probe(): List<TransportAdapterInfo> {
        return if (mode == StudioHardwareMode.SANDBOX_SIMULATION) {
            sandbox.probe()
        } else {
            // Discover actual Android hardware transport adapters
            val probedList = mutableListOf<TransportAdapterInfo>()
            
            // Detect actual USB adapters on Android OTG
            try {
                // A missing service, or one that is not a UsbManager, becomes null through as?. A
                // null deviceList is treated like an empty one, and both cases lead to the offline
                // placeholder below.
                val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                val deviceList = usbManager?.deviceList
                if (!deviceList.isNullOrEmpty()) {
                    // Adds one online entry per attached device, keyed by deviceId. VID and PID
                    // print as unpadded lowercase hex, e.g. vendorId 1027 becomes 0x403.
                    deviceList.values.forEach { usbDevice ->
                        probedList.add(
                            TransportAdapterInfo(
                                id = "usb_otg_" + usbDevice.deviceId,
                                type = TransportType.SERIAL_USB,
                                available = true,
                                details = "USB OTG Device: ${usbDevice.deviceName} (VID: 0x${Integer.toHexString(usbDevice.vendorId)}, PID: 0x${Integer.toHexString(usbDevice.productId)})"
                            )
                        )
                    }
                } else {
                    probedList.add(
                        TransportAdapterInfo(
                            id = "usb_otg_0",
                            type = TransportType.SERIAL_USB,
                            available = false,
                            details = "USB OTG: Нет подключенных устройств"
                        )
                    )
                }
            } catch (e: Exception) {
                // Any exception from the USB service becomes an offline entry carrying its
                // message, so the BLE entry below is still added.
                probedList.add(
                    TransportAdapterInfo(
                        id = "usb_otg_err",
                        type = TransportType.SERIAL_USB,
                        available = false,
                        details = "USB Host error: ${e.message}"
                    )
                )
            }

            // The BLE central role is always listed
            probedList.add(
                TransportAdapterInfo(
                    id = "android_ble",
                    type = TransportType.BLE,
                    available = true,
                    details = "Android BLE Central Controller"
                )
            )

            probedList
        }
    }
}
