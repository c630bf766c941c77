/*
 * Adds license state to the main screen. While the screen is resumed, a main-thread tick
 * re-evaluates the gate every minute and starts an online check when one is due. publish() caches
 * locked and status for licLocked() and licStatus().
 */
package com.quatato.cryptowatch

import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * 主畫面加上授權狀態：每分鐘重新評估並在到期時做線上檢查，
 * 鎖狀態與狀態字串以 volatile 快取，供其他執行緒讀取。
 */
class LicMainActivity : MainActivity() {
    @Volatile private var locked = false
    @Volatile private var status = ""
    private val h = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() { refresh(); h.postDelayed(this, 60000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); refresh() }
    /**
     * Removing pending ticks first keeps a single loop when onResume runs again.
     */
    override fun onResume() { super.onResume(); h.removeCallbacks(tick); tick.run() }
    override fun onPause() { h.removeCallbacks(tick); super.onPause() }

    private fun publish() {
        val g = LicHook.gate(this)
        g.evaluate()
        locked = g.locked
        status = g.shortStatus()
    }
    private fun refresh() {
        publish()
        // The isDestroyed check skips publishing once the activity is gone.
        if (LicHook.gate(this).dueForCheck()) LicHook.check(this) { if (!isDestroyed) publish() }
    }
    fun licLocked(): Boolean = locked
    fun licStatus(): String = status
    fun licBlocked() { runOnUiThread { LicHook.blockedDialog(this) } }
    fun licOpen() { runOnUiThread { LicHook.open(this) } }
}
