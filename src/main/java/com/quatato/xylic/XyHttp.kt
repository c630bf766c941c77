/*
 * Sends this machine's identity (hw, sys, weak), with product and app version, as a JSON POST to a
 * license server and turns the JSON reply into a Fetch or RebindKey result. fetch and
 * fetchRebindKey build the same payload and set up the connection the same way; they differ in
 * endpoint, timeout and how the reply is parsed. fetchRebindKey passes the body to parseRebindKey,
 * which checks any key with rebindKeyOk. Exceptions in either call are caught and become a failure
 * message on the returned object. When the default url is used, the server base is read from the
 * xylic.server system property on each call.
 */
package com.quatato.xylic

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

/**
 * 跟授權伺服器講話：送機碼拿授權、要換綁密碼。
 */
object XyHttp {
    /** 伺服器位址：系統屬性 xylic.server 有設就用它 */
    private fun base() = System.getProperty("xylic.server") ?: "https://lic.vendor.example"

    fun fetch(
        identity: Identity,
        product: String,
        appVer: String,
        url: String = base() + "/api/v1/license",
        timeoutMs: Int = 8000
    ): Fetch {
        // r is created before the try so both catch branches can return it with only error filled
        // in; reached becomes true only after the reply parses as JSON.
        val r = Fetch()
        return try {
            val payload = JSONObject()
                .put("product", product)
                .put("hw", identity.hw)
                .put("sys", identity.sys)
                .put("weak", identity.weak)
                .put("app_ver", appVer)
                .put("lic_rules", 3)
                .toString()
                .toByteArray(Charsets.UTF_8)

            val conn = URL(url).openConnection() as HttpURLConnection
            val body = try {
                conn.apply {
                    requestMethod = "POST"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "Xingyu-$product/$appVer")
                }
                conn.outputStream.use { it.write(payload) }
                // For status 400 and above the body comes from errorStream, so JSON error replies
                // from the server are still parsed.
                val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
                stream.use { it.readBytes() }
            } finally {
                // The finally block disconnects even when writing or reading throws; the outer
                // catch still handles that exception.
                conn.disconnect()
            }

            // A body that is not a JSON object throws JSONException, which is caught below.
            val obj = JSONObject(String(body, Charsets.UTF_8))
            r.reached = true
            // opt with as? turns missing or non-string fields into empty strings instead of
            // throwing.
            r.status = obj.opt("status") as? String ?: ""
            r.blob = obj.opt("license") as? String ?: ""
            r.error = obj.opt("error") as? String ?: ""
            r.serverUtc = LicRules.parseUtc(obj.opt("server_time"))
            // 商店連結：沒有就不填
            val shop = obj.opt("shop") as? JSONObject
            // shopUrl and shopText are left untouched when the reply has no shop object.
            if (shop != null) {
                r.shopUrl = shop.opt("url") as? String ?: ""
                r.shopText = shop.opt("text") as? String ?: ""
            }
            r
        } catch (e: JSONException) {
            // This catch must stay above the general Exception catch, since JSONException would
            // otherwise be caught there.
            r.error = "授權伺服器的回應看不懂"
            r
        } catch (e: Exception) {
            // Only the exception's simple class name is shown, e.g. SocketTimeoutException.
            r.error = "連不上授權伺服器（${e.javaClass.simpleName}）"
            r
        }
    }

    /** 換綁密碼的格式：XXXX-XXXX-XXXX-XXXX（字元組去掉 0/1/I/L/O） */
    fun rebindKeyOk(k: String): Boolean {
        // 19 characters is four groups of 4 plus 3 dashes, e.g. ABCD-2345-WXYZ-6789 passes, while
        // lowercase letters fail because allowed holds only uppercase.
        if (k.length != 19) return false
        val allowed = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        return k.withIndex().all { (i, c) ->
            if (i == 4 || i == 9 || i == 14) c == '-' else allowed.contains(c)
        }
    }

    /**
     * 解析 /rebind-key 的回應 JSON；不碰網路，可直接餵 JSON 字串。
     *
     * 收到的 key 一定先過 rebindKeyOk 驗格式：壞的一律當「拿不到」處理。
     */
    fun parseRebindKey(text: String): RebindKey {
        val fallbackUrl = "https://lic.vendor.example/rebind"
        return try {
            val obj = JSONObject(text)
            // The server message is cut to at most 200 characters.
            val message = ((obj.opt("message") as? String) ?: "").take(200)
            val rawUrl = (obj.opt("url") as? String) ?: ""
            val url = if (rawUrl.lowercase().startsWith("https://") && rawUrl.length <= 300)
                rawUrl else fallbackUrl
            // ok must be a JSON boolean: a string such as "true" counts as false.
            val ok = obj.opt("ok") as? Boolean ?: false
            val key = (obj.opt("key") as? String) ?: ""
            if (ok && rebindKeyOk(key)) {
                RebindKey(true, key, url, message)
            } else {
                // If ok is true but the key is malformed, a fixed message is used; if ok is false,
                // the server's message is used when it is non-empty.
                val msg = if (ok)
                    "伺服器給的換綁密碼格式不對，請 LINE 聯絡我們"
                else
                    (if (message.isEmpty()) "沒有拿到換綁密碼，請 LINE 聯絡我們" else message)
                RebindKey(false, "", url, msg)
            }
        } catch (e: Exception) {
            // Any parse failure, including text that is not a JSON object, yields failure with
            // fallbackUrl.
            RebindKey(false, "", fallbackUrl, "授權伺服器的回應看不懂，請稍後再試或 LINE 聯絡我們")
        }
    }

    /**
     * 向授權伺服器要本機的換綁密碼。
     * 連不上一律「回失敗 + LINE 提示」，不 crash。
     */
    fun fetchRebindKey(
        identity: Identity,
        product: String,
        appVer: String,
        url: String = base() + "/api/v1/rebind-key",
        timeoutMs: Int = 10000
    ): RebindKey {
        return try {
            val payload = JSONObject()
                .put("product", product)
                .put("hw", identity.hw)
                .put("sys", identity.sys)
                .put("weak", identity.weak)
                .put("app_ver", appVer)
                .put("lic_rules", 3)
                .toString()
                .toByteArray(Charsets.UTF_8)

            val conn = URL(url).openConnection() as HttpURLConnection
            val body = try {
                conn.apply {
                    requestMethod = "POST"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "Xingyu-$product/$appVer")
                }
                conn.outputStream.use { it.write(payload) }
                val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
                stream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
            // Error-status bodies go through parseRebindKey too, so a server reply with ok false
            // shows its own message.
            parseRebindKey(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            // Network failures return the fixed rebind url, whatever the xylic.server property is.
            RebindKey(
                false, "", "https://lic.vendor.example/rebind",
                "連不上授權伺服器（${e.javaClass.simpleName}），請連上網路再試"
            )
        }
    }
}
