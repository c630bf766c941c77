/*
 * Runs a periodic background job that skips itself while the main screen is visible or the gate
 * says no, and otherwise asks the native library for a result and turns it into a notification.
 * schedule() either cancels the single named job or enqueues it with a network requirement.
 */
package com.quatato.cryptowatch

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * 週期性背景任務：呼叫原生後台檢查，依回傳結果送出通知。
 * 前景（MainActivity.visible）或 BgGate 不允許時直接跳過。
 */
class BgWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // Skipped runs still return success, so this run ends normally and is not retried.
        if (MainActivity.visible) return Result.success()
        val gate = BgGate.allow
        val ctx = applicationContext
        if (!gate(ctx)) return Result.success()
        // 原生檢查出錯時當作沒有結果
        val s = try { nativeBgCheck(ctx.filesDir.absolutePath) } catch (e: Throwable) { "" }
        if (s.isNotEmpty()) {
            // limit = 3 keeps any later newlines inside the body. For example, "1\nT\nA\nB" gives
            // flag "1", title "T" and body "A\nB". Fewer than three parts posts nothing.
            val parts = s.split('\n', limit = 3)
            // 格式：旗標(0/1) \n 標題 \n 內文
            if (parts.size == 3) Notes.post(ctx, parts[1], parts[2], parts[0] == "1")
        }
        return Result.success()
    }

    companion object {
        private const val NAME = "cryptowatch_bg"
        init { System.loadLibrary("cryptowatch") }
        @JvmStatic private external fun nativeBgCheck(dir: String): String

        fun schedule(ctx: Context, on: Boolean, minutes: Int) {
            val wm = WorkManager.getInstance(ctx)
            if (!on) { wm.cancelUniqueWork(NAME); return }
            // Intervals under 15 minutes are raised to 15, so 5 becomes 15. The first run is also
            // delayed by that same interval.
            val req = PeriodicWorkRequest.Builder(BgWorker::class.java, minutes.coerceAtLeast(15).toLong(), TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(minutes.coerceAtLeast(15).toLong(), TimeUnit.MINUTES)
                .build()
            // UPDATE：已排定時沿用同一排程並套用新間隔
            wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
