/*
 * Holds a replaceable check that background work asks before querying; by default it allows.
 */
package com.quatato.cryptowatch

import android.content.Context

/**
 * 背景任務共用的授權允許門，由 LicApp 在程序啟動時注入檢查。
 */
object BgGate {
    @Volatile var allow: (Context) -> Boolean = { true }
}
