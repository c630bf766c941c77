/*
 * Plain data shared by the licence code: the device identity sent to the server, a mutable server
 * reply filled field by field, and a rebind key result.
 */
package com.quatato.xylic

import java.time.Instant

/** 裝置識別：hw、sys 是雜湊過的機碼，weak 是本機亂數。 */
data class Identity(val hw: String, val sys: String, val weak: String)

/** 一次授權伺服器回報；沒連上時 reached=false、error 是說明。 */
class Fetch {
    var reached = false
    var status = ""
    var blob = ""
    var error = ""
    var serverUtc: Instant? = null
    var shopUrl = ""
    var shopText = ""
}

/** /rebind-key 的結果 */
data class RebindKey(val ok: Boolean, val key: String, val url: String, val message: String)
