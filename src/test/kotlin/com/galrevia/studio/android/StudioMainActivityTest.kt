/*
 * Drives StudioMainActivity under Robolectric through its views. The tests cover the tab bar and
 * pages, the run button and console, the language buttons, the agent page against a local server
 * and the hardware page. They also check AndroidHostSPI probing and its sandbox mode. Views are
 * reached by child index, so the tests depend on the layout order: header, tab bar, then a
 * FrameLayout of four pages, each a ScrollView around a LinearLayout. click idles the main looper
 * after each press, so posted UI updates land before the checks.
 */
package com.galrevia.studio.android

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galrevia.core.TransportType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import stubs.startLlmStandIn

@RunWith(RobolectricTestRunner::class)
class StudioMainActivityTest {
    /**
     * setup takes the activity through creation and resume, so the layout exists when the fields
     * below are read.
     */
    private val activity = Robolectric.buildActivity(StudioMainActivity::class.java).setup().get()
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
    private val pages = root.getChildAt(2) as FrameLayout

    private fun page(index: Int) = (pages.getChildAt(index) as ScrollView).getChildAt(0) as LinearLayout
    /**
     * Flattens a view tree depth-first, with each parent before its children.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
    private fun click(text: String) {
        // Picks the first button whose label matches exactly, then runs the queued main-thread
        // work.
        all(root).filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * These getters look the views up again on each use, by their index within the page.
     */
    private val editor get() = page(0).getChildAt(1) as EditText
    private val stdout get() = page(3).getChildAt(1) as TextView
    private val diagnostics get() = page(3).getChildAt(3) as TextView

    @Test
    fun opensWithHeaderAndShowsOneTabPageAtATime() {
        assertEquals("🛠️ GalreVia Studio Mobile (Core 1.1)", (root.getChildAt(0) as TextView).text.toString())
        // The tab labels, in the order of the pages they show.
        val tabs = listOf("Код", "ИИ-Агент", "Шины", "Вывод")
        assertEquals(tabs, all(root.getChildAt(1)).filterIsInstance<Button>().map { it.text.toString() })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), (0..3).map { pages.getChildAt(it).visibility })
        // Clicking the tab at index shown makes only that page visible.
        tabs.forEachIndexed { shown, tab ->
            click(tab)
            assertEquals((0..3).map { if (it == shown) View.VISIBLE else View.GONE }, (0..3).map { pages.getChildAt(it).visibility })
        }
    }

    @Test
    fun runButtonFillsTheConsole() {
        // The default editor script reads the boiler registers, and their sandbox values 245 and 1
        // appear in the variable dump after the printed line. Чисто means there were no
        // diagnostics.
        click("▶ Запустить в песочнице")
        assertTrue(stdout.text.toString(), stdout.text.startsWith("Температура и датчик в норме\n\nПеременные: "))
        assertTrue(stdout.text.contains("boilerTemp=245") && stdout.text.contains("pumpStatus=1"))
        assertEquals("Чисто", diagnostics.text.toString())

        // A scope violation does not fail the run: the console still reports success, and the
        // diagnostic appears in its own view.
        editor.setText("let x = I2C.read(60, 0, 1)")
        click("▶ Запустить в песочнице")
        assertTrue(stdout.text.startsWith("Успешно выполнен."))
        assertEquals("SecurityException: SCOPE_VIOLATION: Address 0x3C not in I2C scope", diagnostics.text.toString())

        // A parse error replaces the console text with the failure message and puts the error,
        // prefixed ОШИБКА, in diagnostics.
        editor.setText("let = 1")
        click("▶ Запустить в песочнице")
        assertEquals("Сбой выполнения", stdout.text.toString())
        assertTrue(diagnostics.text.startsWith("ОШИБКА: ParseError: Expected identifier"))
    }

    @Test
    fun languageButtonsReprojectTheEditor() {
        val english = "let n = 2\nif (n == 2) { print(\"if ok\") } else { print(false) }"
        editor.setText(english)
        // Each language button reprojects the editor text. The text is reset to English before the
        // second button, so both start from the same source.
        click("ru 🇷🇺")
        assertEquals("language: ru;\nпусть n = 2\nесли (n == 2) { print(\"if ok\") } иначе { print(ложь) }", editor.text.toString())
        editor.setText(english)
        click("de 🇩🇪")
        assertEquals("language: de;\nsei n = 2\nwenn (n == 2) { print(\"if ok\") } sonst { print(falsch) }", editor.text.toString())
        click("▶ Запустить в песочнице")
        assertTrue(stdout.text.startsWith("if ok\n"))
        // English returns the text unchanged, so the German header and keywords remain.
        click("en 🇬🇧")
        assertTrue(editor.text.startsWith("language: de;\nsei n"))
    }

    /**
     * Fills the URL and task fields, starts the agent, then waits up to 20 seconds while the
     * status still starts with the hourglass. It idles the looper on each pass so results posted
     * from the background reach the view.
     */
    private fun runAgent(url: String, task: String): String {
        val fields = page(1)
        (fields.getChildAt(2) as EditText).setText(url)
        (fields.getChildAt(4) as EditText).setText(task)
        click("✨ Сгенерировать и проверить в песочнице")
        val status = fields.getChildAt(6) as TextView
        val deadline = System.currentTimeMillis() + 20_000
        while (status.text.startsWith("⏳") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return status.text.toString()
    }

    @Test
    fun agentPageSolvesATaskAgainstTheStandInAndInjectsTheCode() {
        val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        // The manifest must request INTERNET and allow cleartext traffic, since the agent uses
        // plain http to 127.0.0.1.
        assertTrue(info.requestedPermissions!!.contains("android.permission.INTERNET"))
        assertTrue(info.applicationInfo!!.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC != 0)
        val server = startLlmStandIn(0)
        try {
            val good = "let t = PLC.modbusRead(\"127.0.0.1\", 100)\nprint(\"t=\", t)"
            // The task carries a broken block and then a good one, so the server answers with the
            // good code on the second turn.
            val status = runAgent(
                "http://127.0.0.1:${server.address.port}/v1",
                "Read the boiler\n```galrevia\nlet t = (1\n```\n```galrevia\n$good\n```"
            )
            assertEquals("✅ Успешно решено за 2 итерации!\nИтоговый код:\n$good", status)
            // The insert button copies the verified final code into the editor.
            click("📋 Вставить проверенный код в редактор")
            assertEquals(good, editor.text.toString())
        } finally {
            server.stop(0)
        }
        // With an empty URL the request fails before any attempt, and the status shows the
        // communication failure.
        assertTrue(runAgent("", "task").startsWith("❌ Не удалось решить: LLM Communication failure"))
    }

    @Test
    fun hardwarePageListsTheSandboxAdapters() {
        val hardware = page(2).getChildAt(2) as TextView
        hardware.text = ""
        // The probe button refills the cleared text view with the mode line, one bullet per
        // adapter and the virtual register dump.
        click("Обновить список шин [probe()]")
        val lines = hardware.text.lines()
        assertEquals("Режим: SANDBOX_SIMULATION", lines[0])
        assertEquals(3, lines.count { it.startsWith("• [") })
        assertTrue(lines.contains("• [I2C] sim_i2c_0: Virtual I2C Bus (BME280 @ 0x76) (Статус: true)"))
        assertTrue(hardware.text.contains("Виртуальные регистры:"))
    }

    @Test
    fun androidHostProbesUsbDevicesAndGuardsTheSandbox() {
        val context = RuntimeEnvironment.getApplication()
        val real = AndroidHostSPI(context, StudioHardwareMode.REAL_HARDWARE)
        // With no USB device attached, the OTG adapter is listed but unavailable, while BLE is
        // available.
        assertEquals(listOf("usb_otg_0" to false, "android_ble" to true), real.probe().map { it.id to it.available })

        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x403, 0x6001, 0, 0, 0, "FTDI", "Serial", "1.0",
            arrayOf<UsbConfiguration>(), "A1", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "A1"
        })
        // Adding a device to the shadow USB manager with permission granted makes the next probe
        // report it as an available serial adapter, with its vendor and product ids in hex.
        Shadow.extract<ShadowUsbManager>(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        val adapters = real.probe()
        assertEquals(listOf(TransportType.SERIAL_USB, TransportType.BLE), adapters.map { it.type })
        assertTrue(adapters[0].available)
        assertTrue(adapters[0].details, adapters[0].details.contains("(VID: 0x403, PID: 0x6001)"))

        // Without a mode argument the host runs against the sandbox, whose Modbus registers keep
        // written values.
        val sandboxed = AndroidHostSPI(context)
        assertTrue(sandboxed.plcModbusWrite("127.0.0.1", 150, 77))
        assertEquals(77, sandboxed.plcModbusRead("127.0.0.1", 150))
        // The default scope rejects register 201 for both reading, which returns -1, and writing,
        // which returns false, and each logs the same line.
        assertEquals(-1, sandboxed.plcModbusRead("127.0.0.1", 201))
        assertFalse(sandboxed.plcModbusWrite("127.0.0.1", 201, 1))
        assertEquals(2, sandboxed.diagnosticLines.count { it == "SecurityException: SCOPE_VIOLATION: Modbus register 201 not in scope" })
    }
}
