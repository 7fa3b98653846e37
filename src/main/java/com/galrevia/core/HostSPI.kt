/*
 * Defines the host interface that script operations call for network, AI, phone, Bluetooth, I2C,
 * serial, PLC and UI actions, with default bodies that gate each call on a capability bit and, for
 * bus operations, also on capabilityScope. Every gate goes through checkCapability, which tests
 * one bit of capabilities and appends a PERMISSION_DENIED line to diagnosticLines when the bit is
 * clear. Scoped operations check the capability first and the scope second, so a call lacking both
 * logs only the permission denial. Implementers must supply capabilityScope, capabilities and the
 * two mutable line buffers, which the default methods write into as shared state.
 */
package com.galrevia.core

/**
 * HostSPI — API abstrakcji hosta TDS.
 *
 * Domyślne implementacje to zaślepki sprawdzające uprawnienia i zakres.
 */
interface HostSPI {
    /**
     * Consulted by the I2C, serial and Modbus methods only after their capability check passes.
     */
    var capabilityScope: CapabilityScope
    /**
     * Bitmask of granted capabilities; for example 0x30 grants BT_ACCESS (16) and HARDWARE (32)
     * but not NET_READ (1).
     */
    var capabilities: Int

    // --- SIEĆ ---
    fun netPing(host: String): Float {
        // Denial returns -1.0f, so callers can tell it from the fixed 12.5f reply by its sign.
        if (!checkCapability(Capabilities.NET_READ, "NET_READ")) return -1.0f
        return 12.5f
    }
    fun netScanPort(host: String, port: Int): Boolean = checkCapability(Capabilities.NET_SCAN, "NET_SCAN")
    fun netWol(mac: String): Boolean = checkCapability(Capabilities.NET_SCAN, "NET_SCAN")
    fun netHttpGet(url: String): String? {
        if (!checkCapability(Capabilities.NET_READ, "NET_READ")) return null
        return "HTTP_OK: $url"
    }

    // --- AI ---
    fun aiAsk(prompt: String): String? {
        if (!checkCapability(Capabilities.NET_READ, "NET_READ")) return null
        return "AI_OK: $prompt"
    }

    // --- PHONE ---
    fun phoneTorch(state: Boolean): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")
    fun phoneVibrate(ms: Long): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")
    fun phoneBeep(ms: Int): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")
    fun phoneAlarm(volume: Int): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")

    // --- BT — Bluetooth ---
    // BT wymaga BT_ACCESS — nie NET_READ
    fun btConnect(target: String): Boolean = checkCapability(Capabilities.BT_ACCESS, "BT_ACCESS")
    fun btReadLine(): String? {
        if (!checkCapability(Capabilities.BT_ACCESS, "BT_ACCESS")) return null
        return "BT_OK"
    }
    fun btSend(text: String): Boolean = checkCapability(Capabilities.BT_ACCESS, "BT_ACCESS")

    // --- I2C ---
    fun i2cRead(address: Int, register: Int, length: Int): ByteArray? {
        if (!checkCapability(Capabilities.I2C_READ, "I2C_READ")) return null
        // A rejected address returns null and logs it in uppercase hex, so address 72 is logged as
        // 0x48.
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return null
        }
        // Returns length zero bytes; ByteArray throws on a negative length.
        return ByteArray(length) { 0 } // stub: zeros (symuluje brak urządzenia)
    }
    fun i2cWrite(address: Int, register: Int, data: ByteArray): Boolean {
        if (!checkCapability(Capabilities.I2C_WRITE, "I2C_WRITE")) return false
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return false
        }
        return true
    }

    // --- SERIAL ---
    fun serialRead(port: String, maxBytes: Int): ByteArray? {
        if (!checkCapability(Capabilities.SERIAL_RAW, "SERIAL_RAW")) return null
        if (!capabilityScope.isSerialPortAllowed(port)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Serial port $port not in scope")
            return null
        }
        return ByteArray(0) // stub: puste (symuluje brak danych)
    }
    fun serialWrite(port: String, data: ByteArray): Boolean {
        if (!checkCapability(Capabilities.SERIAL_RAW, "SERIAL_RAW")) return false
        if (!capabilityScope.isSerialPortAllowed(port)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Serial port $port not in scope")
            return false
        }
        return true
    }

    // --- PLC ---
    fun plcModbusRead(host: String, reg: Int): Int {
        // Denial and an out-of-scope register both return -1, so callers cannot tell these
        // failures apart.
        if (!checkCapability(Capabilities.PLC_READ, "PLC_READ")) return -1
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return -1
        }
        return 1234 // stub: odpowiedź Modbus
    }
    fun plcModbusWrite(host: String, reg: Int, value: Int): Boolean {
        if (!checkCapability(Capabilities.PLC_WRITE, "PLC_WRITE")) return false
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return false
        }
        return true
    }

    // --- WATCHDOG ---
    fun watchdogFeed(): Boolean = true

    // --- UI ---
    fun uiToast(msg: String): Boolean = checkCapability(Capabilities.UI_CORE, "UI_CORE")
    fun uiLog(msg: String): Boolean = checkCapability(Capabilities.UI_CORE, "UI_CORE")

    // --- PRINT (stdlib) ---
    fun print(msg: String) { stdoutLines.add(msg) }
    
    // --- EMERGENCY STOP ---
    fun emergencyStop() {
        diagnosticLines.add("EMERGENCY_STOP_TRIGGERED")
    }

    // --- BUS ROUTER ADAPTERS ---
    fun probe(): List<TransportAdapterInfo> = emptyList()

    // --- Helpers ---
    fun checkCapability(capBit: Int, capName: String): Boolean {
        // Any overlap counts as granted, so a capBit with several bits set passes if just one of
        // them is present.
        return if ((capabilities and capBit) != 0) {
            true
        } else {
            diagnosticLines.add("SecurityException: PERMISSION_DENIED [$capName]")
            false
        }
    }

    // --- Bufory diagnostyczne ---
    val stdoutLines: MutableList<String>
    val diagnosticLines: MutableList<String>
}
