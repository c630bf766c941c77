/*
 * Keeps one shared license Gate for the process and runs online checks one at a time on a single
 * background thread. check() collects callbacks so that overlapping callers share one request.
 * Every waiter is called on the UI thread with the message returned by Gate.apply. It also shows
 * the locked dialog and opens the license screen.
 */
package com.quatato.cryptowatch

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.quatato.xylic.Gate
import com.quatato.xylic.XyHttp
import com.quatato.xylic.XyMachine
import java.io.File
import java.util.concurrent.Executors

/**
 * 授權勾子：建立並快取 Gate、在背景執行緒做線上檢查、鎖住時的對話框與授權頁。
 */
object LicHook {
    private var gate: Gate? = null
    private var checking = false
    private val waiters = ArrayList<(String) -> Unit>()
    private val bg = Executors.newSingleThreadExecutor()
    /**
     * The Gate is built and started on first use, then cached. A missing or unreadable versionName
     * becomes an empty string.
     */
    fun gate(c: Context): Gate = gate ?: Gate(
        "cryptowatchapk", try {
            c.applicationContext.packageManager.getPackageInfo(c.applicationContext.packageName, 0).versionName ?: ""
        } catch (e: Throwable) { "" },
        File(c.applicationContext.filesDir, "license"),
        XyMachine.identity(c.applicationContext, "cryptowatchapk", File(c.applicationContext.filesDir, "license")),
    ).also { it.start(); gate = it }

    fun check(act: Activity, done: (String) -> Unit) {
        val g = gate(act)
        waiters.add(done)
        // A check is already running, so this callback will receive that check's result.
        if (checking) return
        checking = true
        bg.execute {
            val resp = XyHttp.fetch(g.identity, "cryptowatchapk", g.appVer)
            act.runOnUiThread {
                val msg = g.apply(resp)
                checking = false
                // The list is copied and cleared before calling anyone, so a callback that starts
                // a new check fills a fresh list.
                waiters.toList().also { waiters.clear() }.forEach { it(msg) }
            }
        }
    }
    fun blockedDialog(act: Activity) {
        val g = gate(act)
        g.evaluate()
        AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            .setTitle(g.headline())
            .setMessage(g.body() + "\n\n" + LOCKED_NOTE)
            .setNegativeButton("關閉", null)
            .setPositiveButton("授權資訊") { _, _ -> open(act) }
            .show()
    }
    fun open(act: Activity) {
        act.startActivity(Intent(act, LicenseActivity::class.java))
    }
    /** 產品代號 */
    const val PRODUCT = "cryptowatchapk"
    const val NAME = "晨光-加密貨幣地址監視器（安卓版）"
    // 鎖住時附加在授權說明後的提示
    const val LOCKED_NOTE = "看上次的餘額、變動紀錄、匯入匯出、改備註照常可以用。\n暫停使用的是：查詢餘額（手動、自動與背景檢查）。"
}
