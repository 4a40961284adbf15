/*
 * Hosts the single screen of a speech translation app: the user picks a target language and a
 * silence duration, then toggles a ConversationEngine whose callbacks drive a status dot, a mode
 * label, the current text and a growing transcript. Starting goes through a fixed chain: license
 * check, microphone permission, then ensureModelsAndStart, which either starts the engine or asks
 * to download missing model files first. Downloads and license block checks run as coroutines in
 * one Main scope, and the scope is cancelled when the activity is destroyed. The running flag and
 * downloadJob are the shared state that decides what a button tap does.
 */
package com.prilaro.app

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var btnToggle: Button
    private lateinit var spinnerLang: Spinner
    private lateinit var seekSilence: SeekBar
    private lateinit var tvSilence: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvMode: TextView
    private lateinit var tvCurrent: TextView
    private lateinit var viewDot: View
    private lateinit var llTranscript: LinearLayout
    private lateinit var tvHint: TextView

    private lateinit var engine: ConversationEngine
    /**
     * True only between startEngine and the stop branch of onToggle, so it tracks the button label
     * rather than the engine's reported state.
     */
    private var running = false

    /**
     * Recreated by every showProgressDialog call and read by onDownloadProgress. Null until the
     * first download dialog is shown, so progress updates before then are dropped.
     */
    private var tvProgress: TextView? = null
    private var barProgress: ProgressBar? = null

    private var progressDialog: AlertDialog? = null
    private var downloadJob: Job? = null
    /**
     * SupervisorJob keeps a failing license check from cancelling a running download, and the
     * reverse. The Main dispatcher lets the download coroutine touch views directly between
     * suspensions.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val requestPermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val ok = grants[Manifest.permission.RECORD_AUDIO] == true
            if (ok) ensureModelsAndStart(selectedLang())
            else setStatusText(getString(R.string.status_idle))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindViews()
        setupSpinner()
        setupSeekBar()

        // The callbacks are wired before any start can happen, so the first state change is
        // already reflected in the UI.
        engine = ConversationEngine(this)
        engine.onState = { updateState(it) }
        engine.onMode = { updateMode(it) }
        engine.onCurrentText = { tvCurrent.text = it }
        engine.onTranscript = { from, to -> addTranscript(from, to) }

        btnToggle.setOnClickListener { onToggle() }
        // Runs last so the views and the engine exist before any dialog or status text uses them.
        checkLicense()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The download is cancelled and the scope torn down before the engine is released, so no
        // pending coroutine can call startEngine on a released engine.
        downloadJob?.cancel()
        scope.cancel()
        progressDialog?.dismiss()
        engine.release()
    }


    private fun bindViews() {
        btnToggle = findViewById(R.id.btnToggle)
        spinnerLang = findViewById(R.id.spinnerLangTo)
        seekSilence = findViewById(R.id.seekSilence)
        tvSilence = findViewById(R.id.tvSilence)
        tvStatus = findViewById(R.id.tvStatus)
        tvMode = findViewById(R.id.tvMode)
        tvCurrent = findViewById(R.id.tvCurrent)
        viewDot = findViewById(R.id.viewStatusDot)
        llTranscript = findViewById(R.id.llTranscript)
        tvHint = findViewById(R.id.tvTranscriptHint)
    }

    private fun setupSpinner() {
        val labels = arrayOf("德语 (Deutsch)", "英语 (English)", "意大利语 (Italiano)")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLang.adapter = adapter
    }

    private fun setupSeekBar() {
        // This default of 10 gives silenceSeconds() = 0.5 + 10 × 0.1 = 1.5 s.
        seekSilence.progress = 10
        seekSilence.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                tvSilence.text = getString(R.string.silence_label, silenceSeconds())
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        tvSilence.text = getString(R.string.silence_label, silenceSeconds())
    }

    /**
     * Stopping is unconditional. Starting repeats the activation check, because checkLicense only
     * runs in onCreate and the user may have cancelled its dialog.
     */
    private fun onToggle() {
        if (running) {
            engine.stop()
            running = false
            btnToggle.text = getString(R.string.btn_start)
            setStatusText(getString(R.string.status_idle))
            tvCurrent.text = ""
        } else {
            if (!LicenseManager.isActivated(this)) {
                showActivateDialog()
                return
            }
            if (hasMicPermission()) {
                ensureModelsAndStart(selectedLang())
            } else {
                val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    perms += Manifest.permission.BLUETOOTH_CONNECT
                }
                requestPermissions.launch(perms.toTypedArray())
            }
        }
    }

    private fun startEngine(lang: TargetLang) {
        // The flag is set before engine.start, so a tap during engine loading takes the stop
        // branch.
        running = true
        btnToggle.text = getString(R.string.btn_stop)
        engine.start(lang, silenceSeconds())
    }

    // ---- 授权激活 ----

    private fun checkLicense() {
        // 首次必须激活；到期则清除并要求重新激活
        if (!LicenseManager.isActivated(this)) {
            showActivateDialog()
            return
        }
        if (LicenseManager.isExpired(this)) {
            LicenseManager.clear(this)
            showActivateDialog()
            return
        }
        // 后台校验是否被封禁
        scope.launch(Dispatchers.IO) {
            val blocked = LicenseManager.checkBlocked(this@MainActivity)
            // The IO thread cannot show a dialog, so the blocked result is posted to the UI
            // thread.
            if (blocked) runOnUiThread { showBlockedDialog() }
        }
    }

    private fun showActivateDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.activate_hint)
            setSingleLine(true)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.activate_title)
            .setMessage(R.string.activate_msg)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(R.string.activate_go) { _, _ ->
                val code = input.text.toString().trim()
                // An empty entry reopens a fresh dialog instead of treating it as a failed
                // activation.
                if (code.isEmpty()) {
                    showActivateDialog()
                    return@setPositiveButton
                }
                val rc = LicenseManager.activate(this, code)
                // A positive return code means success and doubles as the card type passed to
                // CardValidator.typeName. Zero or a negative value shows the failure dialog.
                if (rc > 0) {
                    setStatusText(getString(R.string.activate_ok, CardValidator.typeName(rc)))
                    // A fresh activation gets the same background blocked check that checkLicense
                    // performs.
                    scope.launch(Dispatchers.IO) {
                        val blocked = LicenseManager.checkBlocked(this@MainActivity)
                        if (blocked) runOnUiThread { showBlockedDialog() }
                    }
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.activate_fail_title)
                        .setMessage(R.string.activate_fail_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            .setNegativeButton(R.string.activate_cancel, null)
            .show()
    }

    private fun showBlockedDialog() {
        // Only informs the user. It does not clear the license or stop the engine.
        AlertDialog.Builder(this)
            .setTitle(R.string.blocked_title)
            .setMessage(R.string.blocked_msg)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // ---- 模型下载 ----

    private fun ensureModelsAndStart(lang: TargetLang) {
        // While a download is active, repeated taps return silently so two downloads cannot run at
        // once.
        if (downloadJob?.isActive == true) return
        val missingCore = ModelManager.missingCore(this)
        val needEspeak = !ModelManager.isEspeakReady(this)
        val missingTts = ModelManager.missingLangTts(this, lang.code)

        if (missingCore.isEmpty() && !needEspeak && missingTts.isEmpty()) {
            startEngine(lang)
            return
        }

        // When eSpeak is needed, a fixed 17 MiB is added to the listed file sizes. For example, 5
        // MiB of core files plus 3 MiB of TTS files gives 25 MiB. Integer division then truncates,
        // so 25.9 MiB is shown as 25.
        val totalBytes = missingCore.sumOf { it.size } +
            missingTts.sumOf { it.size } + if (needEspeak) 17L * 1024 * 1024 else 0L
        val totalMb = (totalBytes / (1024 * 1024)).toInt()

        AlertDialog.Builder(this)
            .setTitle(R.string.download_confirm_title)
            .setMessage(getString(R.string.download_confirm_msg, totalMb))
            .setPositiveButton(R.string.download_go) { _, _ ->
                downloadAndStart(lang, missingCore, needEspeak, missingTts)
            }
            .setNegativeButton(R.string.download_cancel, null)
            .show()
    }

    private fun downloadAndStart(
        lang: TargetLang,
        missingCore: List<ModelCatalog.File>,
        needEspeak: Boolean,
        missingTts: List<ModelCatalog.File>
    ) {
        // The toggle is disabled during the download so the user cannot start or stop the engine
        // until the job finishes or fails.
        showProgressDialog()
        btnToggle.isEnabled = false
        // Core files, then the eSpeak directory, then the language TTS files are fetched in
        // sequence. The first exception skips the remaining steps and the engine start, and shows
        // the error dialog instead.
        downloadJob = scope.launch {
            try {
                val dl = ModelManager.downloader(this@MainActivity)
                if (missingCore.isNotEmpty()) {
                    dl.downloadAll(missingCore) { i, total, name, frac -> onDownloadProgress(i, total, name, frac) }
                }
                if (needEspeak) {
                    dl.downloadDir(ModelCatalog.espeak) { i, total, name, frac -> onDownloadProgress(i, total, name, frac) }
                }
                if (missingTts.isNotEmpty()) {
                    dl.downloadAll(missingTts) { i, total, name, frac -> onDownloadProgress(i, total, name, frac) }
                }
                dismissProgressDialog()
                btnToggle.isEnabled = true
                startEngine(lang)
            } catch (e: Exception) {
                // Cancellation comes only from onDestroy and is no failure to show.
                if (e is CancellationException) throw e
                Log.e("MainActivity", "model download failed", e)
                dismissProgressDialog()
                btnToggle.isEnabled = true
                showDownloadError()
            }
        }
    }

    private fun onDownloadProgress(index: Int, total: Int, name: String, frac: Float) {
        // Wrapped in runOnUiThread so the update works whichever thread the downloader uses to
        // invoke the callback. frac 0.426 becomes 42 percent, and index is zero-based, so it is
        // shown as index + 1.
        runOnUiThread {
            val pct = (frac * 100).toInt()
            tvProgress?.text = getString(R.string.download_progress, name, index + 1, total, pct)
            barProgress?.progress = pct
        }
    }

    private fun showProgressDialog() {
        tvProgress = TextView(this).apply { textSize = 14f; setTextColor(0xFF444444.toInt()) }
        barProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(8))
            addView(tvProgress)
            addView(barProgress, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) })
        }
        // Not cancelable, so the dialog closes only through dismissProgressDialog, after success
        // or failure.
        progressDialog = AlertDialog.Builder(this)
            .setTitle(R.string.downloading_title)
            .setView(container)
            .setCancelable(false)
            .create()
        progressDialog?.show()
    }

    /**
     * Converts dp to pixels and truncates. For example, 24 dp at density 2.0 gives 48 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun dismissProgressDialog() {
        runOnUiThread {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    private fun showDownloadError() {
        AlertDialog.Builder(this)
            .setTitle(R.string.download_failed_title)
            .setMessage(R.string.download_failed_msg)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // ---- 状态更新 ----

    private fun updateState(s: EngineState) {
        // LOADING and PROCESSING share one dot color and are told apart only by the status text.
        val c = when (s) {
            EngineState.IDLE -> R.color.dot_idle
            EngineState.LOADING -> R.color.dot_processing
            EngineState.LISTENING -> R.color.dot_listening
            EngineState.PROCESSING -> R.color.dot_processing
            EngineState.SPEAKING -> R.color.dot_speaking
        }
        (viewDot.background as? android.graphics.drawable.GradientDrawable)
            ?.setColor(ContextCompat.getColor(this, c))
        val labelRes = when (s) {
            EngineState.IDLE -> R.string.status_idle
            EngineState.LOADING -> R.string.status_loading
            EngineState.LISTENING -> R.string.status_listening
            EngineState.PROCESSING -> R.string.status_processing
            EngineState.SPEAKING -> R.string.status_speaking
        }
        setStatusText(getString(labelRes))
    }

    private fun updateMode(m: OutputMode) {
        // Only HEADSET and SPEAKER change the label. Any other mode keeps the previous text.
        when (m) {
            OutputMode.HEADSET -> tvMode.text = getString(R.string.mode_headset)
            OutputMode.SPEAKER -> tvMode.text = getString(R.string.mode_speaker)
            else -> {}
        }
    }

    private fun addTranscript(from: String, to: String) {
        // The hint disappears with the first transcript pair and is never shown again for this
        // activity.
        if (tvHint.visibility == View.VISIBLE) tvHint.visibility = View.GONE
        val tvFrom = TextView(this).apply {
            text = "我：$from"
            textSize = 14f
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_from))
            setPadding(0, 12, 0, 4)
        }
        val tvTo = TextView(this).apply {
            text = "对方：$to"
            textSize = 14f
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_to))
            setPadding(0, 4, 0, 12)
        }
        llTranscript.addView(tvFrom)
        llTranscript.addView(tvTo)
        // The scroll is posted so it runs after the new rows are laid out. Scrolling immediately
        // would stop short of them.
        llTranscript.post {
            findViewById<android.widget.ScrollView>(R.id.scrollTranscript)
                .fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * The positions follow the label order in setupSpinner. Any position other than 0 or 1,
     * including -1 when nothing is selected, maps to IT.
     */
    private fun selectedLang(): TargetLang = when (spinnerLang.selectedItemPosition) {
        0 -> TargetLang.DE; 1 -> TargetLang.EN; else -> TargetLang.IT
    }

    /**
     * Linear in the seek bar progress: 0 gives 0.5 s, and each step adds 0.1 s, so 20 gives 2.5 s.
     */
    private fun silenceSeconds(): Float = 0.5f + seekSilence.progress * 0.1f

    private fun hasMicPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun setStatusText(t: String) { tvStatus.text = t }
}
