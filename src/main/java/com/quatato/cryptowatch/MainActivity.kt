/*
 * Connects the native code running in this activity to Android features: dialogs, clipboard, bar
 * styling, insets, links, notifications, background scheduling, sharing, QR scanning and file
 * picking. Work that touches views is posted with runOnUiThread. Results go back through
 * nativeText(key, value), and a value starting with "!" carries a user-facing error message.
 * Lifecycle hooks report resume and back presses to native code and keep the companion visible
 * flag. Picked files are copied into cache/in on a worker thread, and exports are written to
 * cache/out and then handed to a share chooser through a FileProvider.
 */
package com.quatato.cryptowatch

import android.Manifest
import android.app.AlertDialog
import android.app.NativeActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 掛上 Android 功能（通知、背景監看、返回鍵、選檔、掃描…）給原生端呼叫。
 */
open class MainActivity : NativeActivity() {

    /**
     * Guards askText so only one dialog exists at a time. It is set just before show and cleared
     * by the dismiss listener, and it is only touched on the UI thread.
     */
    private var dialogOpen = false

    /**
     * These are implemented in the library loaded by the companion init. nativeText takes a result
     * key such as "scan" or "pick_img" along with its value.
     */
    private external fun nativeBack()
    private external fun nativeText(key: String, value: String)
    private external fun nativeResume()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 讓畫面鋪滿＆允許顯示在劉海屏，原生端用 insets() 取安全邊界
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // runOnUiThread runs this at once, because onCreate is already on the UI thread.
        barStyle(true)    // 預設淺底深圖示

        // Android 13+ 的預測性返回鍵
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, back gestures go to nativeBack through this callback. Older
            // versions reach onBackPressed below.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { nativeBack() }
        }

        // 通知頻道
        Notes.channels(this)
    }

    companion object {
        /**
         * True between onResume and onPause. It is Volatile so that reads from other threads see
         * the latest value.
         */
        @Volatile var visible = false

        /**
         * These request codes pick the result key in onActivityResult. REQ_NOTE only tags the
         * notification permission request.
         */
        private const val REQ_IMG = 4711
        private const val REQ_TXT = 4712
        private const val REQ_NOTE = 4713
        /**
         * 30 × 1024 × 1024 = 31,457,280 bytes. copyIn aborts as soon as its running total goes
         * past this.
         */
        private const val MAX_FILE = 30L * 1024 * 1024          // 超過就拒收

        /**
         * The companion initializes with the class, so the library is loaded before any external
         * method can be called.
         */
        init { System.loadLibrary("cryptowatch") }
    }

    /**
     * visible is set before nativeResume, so native code sees true during that call.
     */
    override fun onResume() { super.onResume(); visible = true; nativeResume() }
    override fun onPause()  { visible = false; super.onPause() }

    @Deprecated("舊版 Android 的返回鍵")
    override fun onBackPressed() { nativeBack() }

    /** 讀剪貼簿文字（沒有就回空字串） */
    fun clip(): String = try {
        // Returns "" when the clip is missing or empty, or when any step throws. coerceToText also
        // turns URI or intent items into text.
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
    } catch (_: Exception) { "" }

    /**
     * 原生輸入框。kind：1=多行、2=整數、其它=單行。
     * 按確定 → nativeText(key, 內容)；取消不回傳。
     */
    fun askText(key: String, title: String, text: String, kind: Int) {
        runOnUiThread {
            // A request made while a dialog is open, or while the activity is finishing, is
            // dropped. Native code then gets no callback for that key.
            if (dialogOpen || isFinishing) return@runOnUiThread   // 重複點了？當沒事
            val et = EditText(this).apply {
                when (kind) {
                    2 -> inputType = android.text.InputType.TYPE_CLASS_NUMBER
                    1 -> {
                        inputType = android.text.InputType.TYPE_CLASS_TEXT or
                                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        minLines = 6; maxLines = 10
                        gravity = Gravity.TOP or Gravity.START
                    }
                    else -> { inputType = android.text.InputType.TYPE_CLASS_TEXT; setSingleLine(true) }
                }
                imeOptions = imeOptions or android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                setText(text)
                // For multi-line input the cursor goes to the end. Other kinds select everything,
                // so typing replaces the old value.
                if (kind == 1) setSelection(this.text.length) else selectAll()
            }
            // Converts 20dp to pixels. At density 2.75 this gives 55 px on the sides and 27 px on
            // top.
            val pad = (20 * resources.displayMetrics.density).toInt()
            val wrap = FrameLayout(this).apply {
                setPadding(pad, pad / 2, pad, 0)
                addView(et)
            }
            val dlg = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(title)
                .setView(wrap)
                .setPositiveButton("確定") { _, _ -> nativeText(key, et.text.toString()) }
                .setNegativeButton("取消", null)
                .setNeutralButton("清空", null)     // 稍後下方接管點擊，避免自動關窗
                .create()
            dlg.setCanceledOnTouchOutside(false)   // 點空白不關窗
            // This clears the flag on every way the dialog can close, including Back and the
            // button presses.
            dlg.setOnDismissListener { dialogOpen = false }
            dlg.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // The flag is set before show() so the guard holds during the whole time the dialog is
            // visible.
            dialogOpen = true
            dlg.show()
            // The buttons only exist after show(). Replacing the neutral listener here stops the
            // dialog from closing when "清空" is pressed, so the text is just emptied.
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { et.setText("") }   // 清空：不關窗，其它由系統自動關
            et.requestFocus()
        }
    }

    /** true = 淺底深圖示，false = 深底亮圖示 */
    fun barStyle(light: Boolean) {
        runOnUiThread {
            val c = WindowCompat.getInsetsController(window, window.decorView)
            c.isAppearanceLightStatusBars = light
            c.isAppearanceLightNavigationBars = light
        }
    }

    /** 取安全邊界（狀態列／導覽列／劉海）：[左,上,右,下]。 */
    fun insets(): IntArray {
        // Before the decor view is attached there are no insets, so this returns [0,0,0,0].
        val wi = ViewCompat.getRootWindowInsets(window.decorView)
            ?: return intArrayOf(0, 0, 0, 0)
        // The union of system bars and cutout gives, per side, the largest inset of either one.
        val b = wi.getInsets(WindowInsetsCompat.Type.systemBars() or
                             WindowInsetsCompat.Type.displayCutout())
        return intArrayOf(b.left, b.top, b.right, b.bottom)
    }

    /** 收到背景（不結束 Activity）。 */
    fun finishApp() { runOnUiThread { moveTaskToBack(true) } }

    fun openUrl(url: String) {
        // Any URL that is not https is ignored without a callback.
        if (!url.startsWith("https://")) return
        runOnUiThread {
            try { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
            catch (_: Exception) {}
        }
    }

    /** 發通知（交給 Notes）。 */
    fun notify(title: String, body: String, warn: Boolean) { Notes.post(this, title, body, warn) }

    /** 啟停背景監看；啟用時順手要 13+ 的通知權限。 */
    fun scheduleBg(on: Boolean, minutes: Int) {
        runOnUiThread {
            BgWorker.schedule(this, on, minutes)
            // The permission is asked for only when enabling on API 33 or later and it is not yet
            // granted.
            if (on && Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTE)
        }
    }

    /** 存成檔再丟分享面板。依副檔名給對的類型與說明。
     *  檔案寫好回 true，寫檔或準備分享出錯回 false。 */
    fun saveText(name: String, text: String): Boolean {
        // The check ignores case, so "Report.CSV" also gets text/csv and the monthly subject.
        val csv = name.endsWith(".csv", true)      // 說明要隨格式走
        val subj = if (csv) "每月結算" else "地址清單"
        return try {
            val dir = java.io.File(cacheDir, "out").apply { mkdirs() }
            // Earlier exports are deleted, so only the newest one is left in cache/out.
            dir.listFiles()?.forEach { it.delete() }     // 清掉上版殘留，避免擠爆 cache
            val f = java.io.File(dir, name)
            f.writeText(text, Charsets.UTF_8)
            // The authority must match a FileProvider declared as "<packageName>.files". Otherwise
            // this throws and the method returns false.
            val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.files", f)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = if (csv) "text/csv" else "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, subj)
                // The clipData URI, together with the read-grant flag, lets the chosen app open
                // the file.
                clipData = ClipData.newRawUri("", uri)     // 用 clipData 帶讀取權限
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            runOnUiThread {
                try { startActivity(Intent.createChooser(send, "${subj}要傳到哪裡")) }
                catch (e: Exception) {}   // 找不到分享目標：不處理
            }
            // true means the file was written and the chooser was posted. It does not mean the
            // share finished.
            true
        } catch (e: Exception) { false }       // 檔寫不出來才算真沒存
    }

    /** 掃描器走 Google Play 服務；開不了或失敗時教人改用相簿，不准當機。 */
    fun scanQr() {
        runOnUiThread {
            try {
                val opts = com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE)
                    .build()
                val task = com.google.mlkit.vision.codescanner.GmsBarcodeScanning
                    .getClient(this, opts).startScan()
                // A null rawValue is sent as "".
                task.addOnSuccessListener { nativeText("scan", it.rawValue ?: "") }
                task.addOnFailureListener {
                    // The scan always answers under key "scan": with the decoded text, or with a
                    // "!" message when it fails.
                    nativeText("scan", "!掃描器還沒準備好（第一次用要等 Google Play 服務下載），稍後再試，或改用「相簿圖片」")
                }
            } catch (e: Exception) {
                nativeText("scan", "!這支手機開不了掃描器，請改用「相簿圖片」或「貼上」")
            }
        }
    }

    /** 叫系統選圖／選檔；結果由 onActivityResult 複進快取，路徑丟回原生端。
     *  kind=="img" 只給圖片，其它不限類型。 */
    fun pickFile(kind: String) {
        runOnUiThread {
            try {
                val isImg = kind == "img"
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(if (isImg) "image/*" else "*/*")
                // The request code decides which key the copied path is sent under later.
                startActivityForResult(intent, if (isImg) REQ_IMG else REQ_TXT)
            } catch (e: Exception) {
                nativeText(if (kind == "img") "pick_img" else "pick_txt",
                           "!這支手機開不了選檔畫面，可以改用「貼上」")
            }
        }
    }

    @Deprecated("NativeActivity 不是 ComponentActivity，沒有 registerForActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes stop here, after the super call.
        val key = when (requestCode) { REQ_IMG -> "pick_img"; REQ_TXT -> "pick_txt"; else -> return }
        // A cancelled pick has no data, so native code gets no reply. The copy runs on a new
        // thread because reading a large stream would block the UI thread.
        val uri = data?.data ?: return
        // 複製大檔不卡主執行緒
        Thread { nativeText(key, copyIn(uri, requestCode == REQ_IMG)) }.start()
    }

    /** 把使用者選到的檔複進 app 私有快取，回可開的路徑。 */
    private fun copyIn(uri: android.net.Uri, img: Boolean): String {
        return try {
            // 取原始檔名
            var raw = ""
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                                  null, null, null)?.use { if (it.moveToFirst()) raw = it.getString(0) ?: "" }
            // Separators, reserved characters and control characters become "_". For example,
            // "a/b:c.png" becomes "a_b_c.png". Keeping the last 80 characters keeps the extension.
            val base = raw.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").takeLast(80)
            var safe = base.ifBlank { if (img) "qr.jpg" else "地址清單.txt" }
            // The extension check ignores case. For an image without a known extension, one is
            // added from the MIME type, so "scan" with image/png becomes "scan.png".
            if (img && safe.substringAfterLast('.', "").lowercase() !in
                    setOf("png", "jpg", "jpeg", "bmp", "gif", "webp")) {
                // 補上副檔名（只改檔名，內容不動）
                safe += "." + when (contentResolver.getType(uri)) {
                    "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"
                    else -> "jpg"        // 未知就當 jpg
                }
            }
            val dir = java.io.File(cacheDir, "in").apply { mkdirs() }
            // Earlier copies are removed first, so only the newest pick stays in cache/in.
            dir.listFiles()?.forEach { it.delete() }       // 只留最新一份
            val f = java.io.File(dir, safe)
            contentResolver.openInputStream(uri)?.use { input ->
                f.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var total = 0L; var n: Int
                    // read returns -1 at end of stream. A read of 0 bytes just loops again.
                    while (input.read(buf).also { n = it } >= 0) {
                        total += n
                        // Once the total passes MAX_FILE, the partial file is closed and deleted,
                        // and an error is returned without writing that chunk.
                        if (total > MAX_FILE) { out.close(); f.delete()
                            return "!「$safe」超過 30 MB"
                        }
                        out.write(buf, 0, n)
                    }
                }
            } ?: return "!「$safe」讀不到"
            // On success the absolute cache path is returned. Any exception becomes a "!" message
            // with its text.
            f.absolutePath
        } catch (e: Exception) { "!檔案讀不到：${e.message ?: ""}" }
    }
}
