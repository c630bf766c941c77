/*
 * Stand-in for the licence server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * the start and the tests run in-process. It always refuses: it has no licence for any device.
 * start() points XyHttp at it through the system property xylic.server.
 */
package com.quatato.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class LicServer {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/v1/license") { ex ->
            val req = try { JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
            if (req.optString("product").isEmpty() || req.optString("hw").isEmpty())
                reply(ex, 400, JSONObject().put("status", "error").put("error", "缺少產品代號或機碼"))
            else reply(ex, 200, JSONObject().put("status", "none")
                .put("server_time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                .put("shop", JSONObject().put("url", "https://shop.example/buy").put("text", "看方案與購買")))
        }
        http.createContext("/api/v1/rebind-key") { ex ->
            ex.requestBody.readBytes()
            reply(ex, 200, JSONObject().put("ok", false).put("message", "這支手機沒有可以換綁的授權"))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val b = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    fun start() = apply { http.start(); System.setProperty("xylic.server", url) }
    fun stop() = http.stop(0)
}
