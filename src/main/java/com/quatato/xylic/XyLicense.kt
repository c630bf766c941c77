/*
 * Verifies a licence string by splitting it into body and signature and accepting it if any
 * configured key verifies the signature. It then parses the JSON body and requires product, hw and
 * sys to equal the caller's. A failure returns no payload and a short reason.
 */
package com.quatato.xylic

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import org.json.JSONObject

/**
 * 授權檔：base64(授權訊息 JSON) "." base64(ECDSA P-256 SHA256withECDSA 簽章)，ASCII。
 */
object XyLicense {
    /** payload 為 null 時 why 是驗不過的原因 */
    class Result(val payload: JSONObject?, val why: String)

    fun check(text: String, keys: Map<String, String>, product: String, hw: String, sys: String): Result {
        val parts = text.trim().split('.')
        val (body, sig) = try {
            // Anything but exactly one dot (for example a.b.c or text without a dot) is a format
            // error, and so is invalid base64.
            if (parts.size != 2) return Result(null, "格式不對")
            Base64.getDecoder().decode(parts[0]) to Base64.getDecoder().decode(parts[1])
        } catch (e: Exception) { return Result(null, "格式不對") }
        /**
         * The signature is checked before parsing, so unsigned content is never read as JSON. A
         * key that fails to load counts as not matching.
         */
        if (keys.values.none { verify(it, body, sig) }) return Result(null, "簽章不符")
        val p = try { JSONObject(String(body, Charsets.UTF_8)) } catch (e: Exception) { return Result(null, "內容看不懂") }
        return when {
            // opt returns the raw value, so a number where a string is expected fails the
            // comparison.
            p.opt("product") != product -> Result(null, "不是這套 App 的授權")
            p.opt("hw") != hw || p.opt("sys") != sys -> Result(null, "不是這支裝置的授權")
            else -> Result(p, "")
        }
    }

    private fun verify(key: String, body: ByteArray, sig: ByteArray): Boolean = try {
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(pub); update(body); verify(sig) }
    } catch (e: Exception) { false }

    /** 授權訊息的 expires：yyyy-MM-dd */
    fun date(text: String): LocalDate = LocalDate.parse(text)
}
