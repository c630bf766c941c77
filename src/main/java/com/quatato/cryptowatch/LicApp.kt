/*
 * Replaces BgGate's default at process start with a check that evaluates the license gate on the
 * main thread while the calling worker thread waits for the answer.
 */
package com.quatato.cryptowatch

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 程序啟動時把授權檢查注入 BgGate，鎖住時背景任務不查詢。
 */
class LicApp : Application() {
    override fun onCreate() {
        super.onCreate()
        BgGate.allow = { ctx ->
            var ok = false
            val latch = CountDownLatch(1)
            // 在主執行緒評估授權，最多等 5 秒；逾時視為不允許。
            Handler(Looper.getMainLooper()).post {
                try {
                    val g = LicHook.gate(ctx)
                    g.evaluate()
                    ok = !g.locked
                } catch (_: Exception) {
                } finally { latch.countDown() }
            }
            latch.await(5, TimeUnit.SECONDS) && ok
        }
    }
}
