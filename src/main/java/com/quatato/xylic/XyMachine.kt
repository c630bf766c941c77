/*
 * Builds the device Identity. hw and sys are the first 16 bytes of SHA-256 over the product code
 * plus ANDROID_ID or the build fields, written as 32 hex characters, so one device yields
 * different codes per product. weak is a random UUID stored in dir and reused while its file still
 * holds text.
 */
package com.quatato.xylic

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/** 本機識別：hw 取自 ANDROID_ID、sys 取自機型，都和產品代號一起雜湊；weak 是存在 dir 的亂數。 */
object XyMachine {
    fun identity(c: Context, product: String, dir: File): Identity {
        fun h(s: String) = MessageDigest.getInstance("SHA-256").digest("$product|$s".toByteArray())
            .take(16).joinToString("") { "%02x".format(it) }
        val id = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val f = File(dir.apply { mkdirs() }, "$product.weak")
        val weak = f.takeIf { it.exists() }?.readText()?.trim()?.ifEmpty { null }
            ?: UUID.randomUUID().toString().also { f.writeText(it) }
        return Identity(h(id), h("${Build.MANUFACTURER}|${Build.BRAND}|${Build.MODEL}|${Build.DEVICE}"), weak)
    }
}
