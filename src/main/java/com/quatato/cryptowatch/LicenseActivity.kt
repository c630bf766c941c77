/*
 * Builds the licence page in code and fills it from the gate g: headline, body, last server
 * message, the device's application code, a shop button and an optional rebind button. show()
 * copies the gate's current state into the views, so it runs after onCreate evaluates the gate and
 * again when a recheck finishes. Rebinding goes from a confirm dialog to a background key fetch,
 * then to a result dialog on the UI thread.
 */
package com.quatato.cryptowatch

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quatato.xylic.RebindKey
import com.quatato.xylic.XyHttp

/**
 * 授權頁：目前狀態與說明、申請碼（可複製）、重新檢查、購買按鈕，買斷版可自助換綁。
 */
class LicenseActivity : Activity() {
    /**
     * Created on first use inside onCreate, so the activity is already attached when the gate is
     * asked for.
     */
    private val g by lazy { LicHook.gate(this) }
    private lateinit var head: TextView
    private lateinit var body: TextView
    private lateinit var msg: TextView
    private lateinit var shop: Button
    private lateinit var rebind: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp in pixels. At density 2.0 this is 32 px, and body gets half of it above and below.
        val pad = (16 * resources.displayMetrics.density).toInt()
        head = TextView(this).apply { textSize = 20f }
        body = TextView(this).apply { textSize = 16f; setPadding(0, pad / 2, 0, pad / 2) }
        msg = TextView(this)
        // The label starts empty and show() sets it from g.shopText. The URL is read at click
        // time, so a link changed by a recheck is followed.
        shop = button("") { view(g.shopUrl) }
        rebind = button("換綁到新手機") { askRebind() }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(head); addView(body); addView(msg)
            addView(TextView(this@LicenseActivity).apply { text = "申請碼：${g.identity.hw}"; setTextIsSelectable(true) })
            addView(button("複製") { copy() })
            // The callback may arrive after the page has closed, so it only refreshes the views of
            // a live activity.
            addView(button("重新檢查") { LicHook.check(this@LicenseActivity) { if (!isDestroyed) show() } })
            addView(shop); addView(rebind)
        }
        setContentView(ScrollView(this).apply { addView(col) })
        // Re-derives the mode for the current time before the first show().
        g.evaluate()
        show()
    }

    private fun button(label: String, click: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { click() } }

    private fun show() {
        head.text = g.headline()
        body.text = g.body()
        msg.text = g.lastMessage
        msg.visibility = if (g.lastMessage.isEmpty()) View.GONE else View.VISIBLE
        shop.text = g.shopText
        rebind.visibility = if (g.canSelfRebind) View.VISIBLE else View.GONE
    }

    private fun copy() {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("申請碼", g.identity.hw))
        Toast.makeText(this, "已複製申請碼", Toast.LENGTH_SHORT).show()
    }

    private fun view(url: String) {
        // If no app can open the link, the exception is dropped and the tap does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    private fun dialog() = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)

    private fun askRebind() {
        dialog().setTitle("換綁到新手機")
            .setMessage(g.rebindConfirmText())
            .setNegativeButton("取消", null)
            .setPositiveButton("產生換綁密碼") { _, _ ->
                // 網路請求不放主執行緒
                Thread {
                    val r = XyHttp.fetchRebindKey(g.identity, LicHook.PRODUCT, g.appVer)
                    // A result that arrives after the page is destroyed is discarded instead of
                    // opening a dialog on a dead window.
                    runOnUiThread { if (!isDestroyed) rebound(r) }
                }.start()
            }
            .show()
    }

    private fun rebound(r: RebindKey) {
        val d = dialog().setNegativeButton("關閉", null)
        // Only a successful key gets a button that opens its registration link. A failure shows
        // just the message.
        if (r.ok) d.setTitle("換綁密碼：${r.key}")
            .setMessage("換綁密碼：${r.key}\n\n" + g.rebindStepsText(LicHook.NAME))
            .setPositiveButton("打開換綁登記頁") { _, _ -> view(r.url) }
        else d.setTitle("換綁").setMessage(r.message)
        d.show()
    }
}
