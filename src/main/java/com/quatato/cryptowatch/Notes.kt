/*
 * Posts notifications on one of two channels: plain at default importance, or warning at high
 * importance with a warning icon. post() creates both channels first, so it works from a
 * background job even if channels() was never called. Tapping a notification opens the main
 * activity.
 */
package com.quatato.cryptowatch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicInteger

/**
 * 通知：一般與警示兩個頻道；點通知打開 App。
 */
object Notes {
    const val PLAIN = "cryptowatch_plain"
    const val WARN = "cryptowatch_warn"

    fun channels(c: Context) {
        val nm = nm(c)
        nm.createNotificationChannel(NotificationChannel(PLAIN, "一般通知", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(WARN, "餘額變動警示", NotificationManager.IMPORTANCE_HIGH))
    }

    fun post(c: Context, title: String, body: String, warn: Boolean) {
        // 背景任務可能在 App 沒開過時執行，先確保頻道存在
        channels(c)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. CLEAR_TOP reuses an open main activity instead of stacking another.
        val open = PendingIntent.getActivity(c, 0,
            Intent(c, LicMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(c, if (warn) WARN else PLAIN)
            .setSmallIcon(if (warn) android.R.drawable.stat_sys_warning else android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Each post takes a fresh id, so notifications pile up rather than replace one another.
        nm(c).notify(ids.incrementAndGet(), n)
    }

    private fun nm(c: Context) = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Seeded from epoch seconds modulo 100000. At 1700000123 s the seed is 123 and the first id is
     * 124.
     */
    private val ids = AtomicInteger((System.currentTimeMillis() / 1000 % 100000).toInt())
}
