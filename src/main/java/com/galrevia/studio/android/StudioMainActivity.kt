/*
 * Builds a one-activity studio screen entirely in code: a header, a four-button tab bar, and a
 * weighted frame holding editor, agent, hardware and console pages, with only one page visible at
 * a time. The editor page passes its text through Lexer, Parser and Interpreter against the shared
 * AndroidHostSPI. The host's stdout and diagnostic lists are cleared before each run and then
 * shown on the console page. The agent page builds an LLM client, a sandbox and an
 * AiAgentController on each click, runs solveTask off the main thread, and keeps a successful
 * result for the inject button. The page builders assign the lateinit view fields, so they must
 * run inside onCreate before any click handler reads those fields.
 */
package com.galrevia.studio.android

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.studio.agent.AiAgentController
import com.galrevia.studio.agent.OpenAiCompatibleLlmClient
import com.galrevia.studio.editor.CodeProjector
import com.galrevia.studio.sandbox.AiHardwareSandbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudioMainActivity : AppCompatActivity() {

    /**
     * One host instance serves every editor run and every hardware probe, so its stdout and
     * diagnostic lists persist between runs until runCode clears them.
     */
    private lateinit var hostSpi: AndroidHostSPI
    /**
     * Shared by all three language buttons; each click rewrites whatever text the editor currently
     * holds.
     */
    private val projector = CodeProjector()
    /**
     * Holds the label of the last projection button pressed; it starts as "ru", matching the
     * language header of the default script.
     */
    private var currentLang = "ru"
    /**
     * Stays empty until an agent run succeeds; the inject button does nothing while this is blank.
     */
    private var lastAgentCode = ""

    // UI Elementy
    private lateinit var editorView: EditText
    /**
     * Each of these views is assigned by exactly one page builder; reading one before its builder
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var stdoutView: TextView
    private lateinit var diagView: TextView
    private lateinit var hardwareView: TextView
    private lateinit var agentTaskInput: EditText
    private lateinit var agentStatusView: TextView
    private lateinit var llmUrlInput: EditText
    private lateinit var llmModelInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before the page builders run, because building the hardware page probes this
        // host right away.
        hostSpi = AndroidHostSPI(this)

        // --- КОРНЕВОЙ ВЕРТИКАЛЬНЫЙ LAYOUT ---
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#121212"))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // --- ЗАГОЛОВОК ---
        val headerText = TextView(this).apply {
            text = "🛠️ GalreVia Studio Mobile (Core 1.1)"
            setTextColor(Color.parseColor("#00E676"))
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setPadding(24, 24, 24, 16)
        }
        rootLayout.addView(headerText)

        // --- ПАНЕЛЬ ВКЛАДОК (Табы) ---
        val tabBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.parseColor("#1E1E1E"))
            setPadding(8, 8, 8, 8)
        }

        // --- КОНТЕЙНЕР КОНТЕНТА ---
        val pagesContainer = FrameLayout(this).apply {
            // A height of 0 with weight 1 makes the page frame take all vertical space left after
            // the header and the tab bar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            )
        }

        // --- СОЗДАЁМ СТРАНИЦЫ ---
        val pageEditor = createEditorPage()
        val pageAgent = createAgentPage()
        val pageHardware = createHardwarePage()
        val pageConsole = createConsolePage()

        // Добавляем все страницы в контейнер
        pagesContainer.addView(pageEditor)
        pagesContainer.addView(pageAgent)
        pagesContainer.addView(pageHardware)
        pagesContainer.addView(pageConsole)

        // Скрывает все страницы, кроме выбранной
        fun selectTab(editor: View, agent: View, hw: View, console: View, selected: View) {
            editor.visibility = View.GONE
            agent.visibility = View.GONE
            hw.visibility = View.GONE
            console.visibility = View.GONE
            selected.visibility = View.VISIBLE
        }

        // Показываем первую страницу
        selectTab(pageEditor, pageAgent, pageHardware, pageConsole, pageEditor)

        // --- КНОПКИ ВКЛАДОК ---
        fun createTabBtn(text: String, targetPage: View): Button {
            // Width 0 with weight 1 gives each of the four tab buttons an equal quarter of the
            // bar, minus its 4-pixel side margins.
            return Button(this).apply {
                this.text = text
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#2A2A2A"))
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
                ).apply { setMargins(4, 0, 4, 0) }
                // The listener captures the four page views from onCreate and passes its own
                // target as the selected page.
                setOnClickListener {
                    selectTab(pageEditor, pageAgent, pageHardware, pageConsole, targetPage)
                }
            }
        }

        tabBar.addView(createTabBtn("Код", pageEditor))
        tabBar.addView(createTabBtn("ИИ-Агент", pageAgent))
        tabBar.addView(createTabBtn("Шины", pageHardware))
        tabBar.addView(createTabBtn("Вывод", pageConsole))

        rootLayout.addView(tabBar)
        rootLayout.addView(pagesContainer)

        setContentView(rootLayout)
    }

    // --- ЭКРАН 1: РЕДАКТОР С ПРОЕКЦИЕЙ ЯЗЫКОВ ---
    private fun createEditorPage(): View {
        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        // Строка выбора языка
        val langBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val langLabel = TextView(this).apply {
            text = "Проекция языка:"
            setTextColor(Color.LTGRAY)
            textSize = 13f
            setPadding(0, 8, 16, 8)
        }
        langBar.addView(langLabel)

        // The label serves both as the projection target passed to the projector and as the new
        // currentLang; the flag is only for display.
        fun createLangBtn(label: String, flag: String): Button {
            return Button(this).apply {
                text = "$label $flag"
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#333333"))
                setOnClickListener {
                    // Projection starts from the current editor contents, not from a stored copy,
                    // so unsaved edits are carried into the new language. Repeated switches keep
                    // reprojecting the latest text.
                    val newText = projector.projectForDisplay(editorView.text.toString(), label)
                    editorView.setText(newText)
                    currentLang = label
                    Toast.makeText(this@StudioMainActivity, "Проекция: $label", Toast.LENGTH_SHORT).show()
                }
            }
        }

        langBar.addView(createLangBtn("ru", "🇷🇺"))
        langBar.addView(createLangBtn("en", "🇬🇧"))
        langBar.addView(createLangBtn("de", "🇩🇪"))
        layout.addView(langBar)

        // Поле ввода кода
        editorView = EditText(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
            setTextColor(Color.parseColor("#00E676"))
            setBackgroundColor(Color.parseColor("#1A1A1A"))
            setPadding(16, 16, 16, 16)
            minLines = 14
            // The default script begins with a language header and calls PLC.modbusRead and
            // I2C.read, which the interpreter sends to the host.
            setText("""
language: ru;
// Чтение температуры котла и датчика BME280
пусть chip = 118
пусть boilerTemp = PLC.modbusRead("127.0.0.1", 100)
пусть pumpStatus = PLC.modbusRead("127.0.0.1", 101)

если (boilerTemp > 200) {
    пусть bme = I2C.read(chip, 208, 1)
    print("Температура и датчик в норме")
}
""".trimIndent())
        }
        layout.addView(editorView)

        val runBtn = Button(this).apply {
            text = "▶ Запустить в песочнице"
            setBackgroundColor(Color.parseColor("#00E676"))
            setTextColor(Color.BLACK)
            setTypeface(null, Typeface.BOLD)
            // Runs the whole lex, parse and execute pipeline synchronously on the main thread.
            setOnClickListener { runCode() }
        }
        layout.addView(runBtn)

        scrollView.addView(layout)
        return scrollView
    }

    // --- ЭКРАН 2: АГЕНТИЧНЫЙ РЕЖИМ Agentic Loop ---
    private fun createAgentPage(): View {
        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        val agentTitle = TextView(this).apply {
            text = "🤖 Автономный ИИ-агент (Agentic Loop)"
            setTextColor(Color.parseColor("#00B0FF"))
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
        }
        layout.addView(agentTitle)

        val agentDesc = TextView(this).apply {
            text = "Генерирует код, тестирует в песочнице и устраняет ошибки сам."
            setTextColor(Color.GRAY)
            textSize = 12f
            setPadding(0, 4, 0, 12)
        }
        layout.addView(agentDesc)

        // Настройки LLM
        llmUrlInput = EditText(this).apply {
            hint = "LLM URL (напр. http://10.0.2.2:11434/v1)"
            // This prefilled value is read again on every agent click and passed unchanged to
            // OpenAiCompatibleLlmClient.
            setText("http://10.0.2.2:11434/v1")
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1E1E1E"))
            setPadding(16, 16, 16, 16)
        }
        layout.addView(llmUrlInput)

        llmModelInput = EditText(this).apply {
            hint = "Модель (llama3, qwen, etc.)"
            // The model name is read on every click, so editing it affects only later agent runs.
            setText("llama3")
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1E1E1E"))
            setPadding(16, 16, 16, 16)
        }
        layout.addView(llmModelInput)

        // The task text is read when the generate button is pressed, not when it is typed.
        agentTaskInput = EditText(this).apply {
            hint = "Инженерная задача"
            setText("Прочитай температуру с BME280 и статус насоса по Modbus")
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#222222"))
            setPadding(16, 16, 16, 16)
            minLines = 3
        }
        layout.addView(agentTaskInput)

        val genBtn = Button(this).apply {
            text = "✨ Сгенерировать и проверить в песочнице"
            setBackgroundColor(Color.parseColor("#00B0FF"))
            setTextColor(Color.WHITE)
            setOnClickListener { runAgentLoop() }
        }
        layout.addView(genBtn)

        agentStatusView = TextView(this).apply {
            text = "Агент ожидает задачу..."
            setTextColor(Color.LTGRAY)
            textSize = 12f
            setPadding(8, 12, 8, 12)
        }
        layout.addView(agentStatusView)

        val injectBtn = Button(this).apply {
            text = "📋 Вставить проверенный код в редактор"
            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.parseColor("#00E676"))
            setOnClickListener {
                // The blank check keeps a press before any successful agent run from wiping the
                // editor.
                if (lastAgentCode.isNotBlank()) {
                    editorView.setText(lastAgentCode)
                    Toast.makeText(this@StudioMainActivity, "Код перенесен в редактор", Toast.LENGTH_SHORT).show()
                }
            }
        }
        layout.addView(injectBtn)

        scrollView.addView(layout)
        return scrollView
    }

    // --- ЭКРАН 3: АППАРАТНЫЕ ШИНЫ ---
    private fun createHardwarePage(): View {
        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        val hwTitle = TextView(this).apply {
            text = "🔍 Аппаратные шины и регистры"
            setTextColor(Color.parseColor("#00B0FF"))
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
        }
        layout.addView(hwTitle)

        val probeBtn = Button(this).apply {
            text = "Обновить список шин [probe()]"
            setBackgroundColor(Color.parseColor("#2979FF"))
            setTextColor(Color.WHITE)
            // Each press probes the host again and replaces the whole hardware text.
            setOnClickListener { updateHardwareInfo() }
        }
        layout.addView(probeBtn)

        hardwareView = TextView(this).apply {
            setTextColor(Color.WHITE)
            setTypeface(Typeface.MONOSPACE)
            textSize = 12f
            setPadding(8, 12, 8, 12)
        }
        layout.addView(hardwareView)
        // Filled during construction so the hardware tab shows data before any press; this depends
        // on hostSpi already being assigned.
        updateHardwareInfo()

        scrollView.addView(layout)
        return scrollView
    }

    // --- ЭКРАН 4: КОНСОЛЬ ВЫВОДА ---
    private fun createConsolePage(): View {
        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        val stdoutTitle = TextView(this).apply {
            text = "📤 Вывод консоли (Stdout):"
            setTextColor(Color.parseColor("#00E676"))
            setTypeface(null, Typeface.BOLD)
        }
        layout.addView(stdoutTitle)

        stdoutView = TextView(this).apply {
            text = "Вывод пуст"
            setTextColor(Color.WHITE)
            setTypeface(Typeface.MONOSPACE)
            textSize = 12f
            setPadding(8, 8, 8, 16)
        }
        layout.addView(stdoutView)

        val diagTitle = TextView(this).apply {
            text = "🛡️ Диагностика и безопасность:"
            setTextColor(Color.parseColor("#FF5252"))
            setTypeface(null, Typeface.BOLD)
        }
        layout.addView(diagTitle)

        diagView = TextView(this).apply {
            text = "Ошибок нет"
            setTextColor(Color.LTGRAY)
            setTypeface(Typeface.MONOSPACE)
            textSize = 12f
            setPadding(8, 8, 8, 16)
        }
        layout.addView(diagView)

        scrollView.addView(layout)
        return scrollView
    }

    // --- ОБРАБОТЧИК ЗАПУСКА В РЕДАКТОРЕ ---
    private fun runCode() {
        // Clearing first ensures the console shows only lines from this run, since the host lists
        // would otherwise accumulate across runs.
        hostSpi.stdoutLines.clear()
        hostSpi.diagnosticLines.clear()
        try {
            // Every stage sits inside one try, so a lexer, parser or runtime failure all end up in
            // the same catch branch.
            val lexer = Lexer(editorView.text.toString())
            val tokens = lexer.tokenize()
            val parser = Parser(tokens)
            val program = parser.parse()

            val interpreter = Interpreter(hostSpi)
            interpreter.execute(program)

            // If the script printed nothing, the output is "Успешно выполнен." plus the globals.
            // If it printed two lines, they are joined by a newline, followed by a blank line and
            // then the globals.
            val output = if (hostSpi.stdoutLines.isEmpty()) {
                "Успешно выполнен.\nПеременные: ${interpreter.globals}"
            } else {
                "${hostSpi.stdoutLines.joinToString("\n")}\n\nПеременные: ${interpreter.globals}"
            }
            stdoutView.text = output
            // The diagnostics view shows "Чисто" only when the host recorded no diagnostic lines
            // during this run.
            diagView.text = if (hostSpi.diagnosticLines.isEmpty()) "Чисто" else hostSpi.diagnosticLines.joinToString("\n")
            Toast.makeText(this, "Скрипт выполнен", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            // Catching Throwable also catches Errors, and any stdout lines printed before the
            // failure are replaced by this fixed text. A null exception message is shown as
            // "null".
            stdoutView.text = "Сбой выполнения"
            diagView.text = "ОШИБКА: ${e.message}"
            Toast.makeText(this, "Ошибка выполнения", Toast.LENGTH_LONG).show()
        }
    }

    // --- ОБРАБОТЧИК LLM AGENT LOOP ---
    private fun runAgentLoop() {
        // All three inputs are read on the main thread before the coroutine starts, so the
        // background work never touches the EditTexts.
        val task = agentTaskInput.text.toString()
        val url = llmUrlInput.text.toString()
        val model = llmModelInput.text.toString()

        // The status changes immediately, before any network or sandbox work starts.
        agentStatusView.text = "⏳ Запуск Agentic Loop (Генерация ➔ Тестирование ➔ Автоисправление)..."

        // lifecycleScope cancels the coroutine when the activity is destroyed, so the result is
        // never written into views of a destroyed activity.
        lifecycleScope.launch {
            val llmClient = OpenAiCompatibleLlmClient(url, model)
            val sandbox = AiHardwareSandbox()
            // A fresh client, sandbox and controller are created on each click, so no objects are
            // shared between agent runs.
            val agent = AiAgentController(sandbox, llmClient, 3)

            // solveTask runs on the IO dispatcher; once withContext returns, execution is back on
            // the main thread, where the views below can be updated.
            val result = withContext(Dispatchers.IO) {
                agent.solveTask(task)
            }

            // On failure lastAgentCode is left unchanged, so the inject button still inserts the
            // code from the last successful run, if there was one.
            if (result.success) {
                lastAgentCode = result.finalCode
                agentStatusView.text = "✅ Успешно решено за ${result.attempts} итерации!\nИтоговый код:\n${result.finalCode}"
            } else {
                agentStatusView.text = "❌ Не удалось решить: ${result.errorReason}"
            }
        }
    }

    /**
     * Only the adapter lines come from the host probe and its mode. The virtual register lines
     * below are fixed text and do not change when probed.
     */
    private fun updateHardwareInfo() {
        val adapters = hostSpi.probe()
        val sb = StringBuilder()
        sb.append("Режим: ${hostSpi.mode}\n\n")
        sb.append("Обнаруженные адаптеры:\n")
        for (a in adapters) {
            // Writes one line per adapter returned by probe(); an empty result leaves only the
            // heading before the register section.
            sb.append("• [${a.type}] ${a.id}: ${a.details} (Статус: ${a.available})\n")
        }
        sb.append("\nВиртуальные регистры:\n")
        sb.append("• BME280 @ 0x76 (118): Chip ID = 0x60\n")
        sb.append("• Modbus PLC: Reg 100 = 245 (24.5°C), Reg 101 = 1 (Pump ON)\n")
        sb.append("• CapabilityScope: I2C={0x76}, Modbus={100..200}")
        hardwareView.text = sb.toString()
    }
}
