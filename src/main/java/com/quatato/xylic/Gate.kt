/*
 * Tracks one product's license on this device. It verifies the signed license file against the
 * allowed public keys, the product and the device identity, then combines the result with
 * timestamps kept in a JSON state file, and LicRules.decide turns both into a LicMode and a day
 * count. start() must run first so the state is loaded before evaluate() recomputes the mode.
 * apply() folds a server report into the state, may write or delete the license file, and then
 * re-evaluates. The remaining members turn the mode and payload into strings for the user.
 */
package com.quatato.xylic

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * 授權總管：找授權檔、判定模式、到期倒數、定時校驗。
 * mode 是純判定結果；傳入 trialAllowed=false 時只接受 main 金鑰。
 */
class Gate(
    val product: String,
    val appVer: String,
    dir: File,
    val identity: Identity,
    trialAllowed: Boolean = true,
    private val device: String = "手機",
    private val clock: () -> Instant = { Instant.now() },
) {
    // Runs before the properties below are set, so the .lic, .state and .tmp files written later
    // have a parent directory; mkdirs reports failure by returning false, not by throwing.
    init {
        dir.mkdirs()
    }

    private val licFile = File(dir, "$product.lic")
    private val stateFile = File(dir, "$product.state")
    // When trialAllowed is false, only the "main" key is kept, so licenses signed with any other
    // key fail to verify; getValue throws if KEYS has no "main" entry.
    private val pubkeys = if (trialAllowed) LicRules.KEYS else mapOf("main" to LicRules.KEYS.getValue("main"))

    /** 授權訊息字串（label、expires、to、kind、id）；無授權時為 null */
    var payload: JSONObject? = null
        private set
    var mode: LicMode = LicMode.Pending
        private set
    var daysLeft = 0
        private set
    var lastMessage = ""
        private set

    // Holds timestamps under firstSeen, lastSeen, lastTry, lastOk and serverTime, plus blocked,
    // shopUrl and shopText. It stays empty until loadState runs.
    private var state = JSONObject()
    val locked: Boolean get() = mode.locked
    val hasLicFile: Boolean get() = licFile.exists()

    private fun t(k: String): Instant? = LicRules.parseUtc(state.opt(k))
    private fun setT(k: String, v: Instant) { state.put(k, LicRules.fmt(v)) }

    // Writes a sibling .tmp file and then moves it over the target, so the target never holds
    // half-written text; exceptions reach the caller.
    private fun writeAtomic(f: File, text: String) {
        val tmp = File(f.path + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun loadState() {
        // A missing or unparsable state file gives an empty state, and firstSeen then restarts at
        // the current clock.
        state = try { JSONObject(stateFile.readText(Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
        if (t("firstSeen") == null) setT("firstSeen", clock())
    }

    private fun saveState() { try { writeAtomic(stateFile, state.toString()) } catch (e: Exception) {} }

    internal fun setTimeForTest(k: String, v: Instant) { setT(k, v); saveState() }

    fun start() { loadState(); evaluate() }

    // Passes the device clock together with the stored lastSeen and serverTime to
    // LicRules.effectiveNow; evaluate uses the result as "now".
    fun nowUtc(): Instant = LicRules.effectiveNow(clock(), t("lastSeen"), t("serverTime"))

    fun p(k: String): String? = payload?.opt(k) as? String

    /** 重新驗證授權檔、更新模式（授權檔壞掉就刪掉） */
    fun evaluate(): LicMode {
        // Cleared first, so a missing file or a failed check leaves payload null.
        payload = null
        if (licFile.exists()) {
            val r = try { XyLicense.check(licFile.readText(Charsets.US_ASCII), pubkeys, product, identity.hw, identity.sys).payload } catch (e: Exception) { null }
            // A file that throws or yields no payload is deleted, so the next evaluate sees no
            // license file.
            if (r == null) licFile.delete()
            payload = r
        }
        val now = nowUtc()
        // lastSeen is saved on every evaluation, before decide runs.
        setT("lastSeen", now); saveState()
        // An expires value that does not parse becomes null instead of aborting the evaluation.
        val expires = p("expires")?.let { try { XyLicense.date(it) } catch (e: Exception) { null } }
        val (m, d) = LicRules.decide(p("kind"), expires, state.opt("blocked") as? String, now,
            t("lastOk"), t("firstSeen") ?: now)
        mode = m; daysLeft = d
        return mode
    }

    /** 距離上次嘗試校驗滿 6 小時（21600 秒）才需要再查 */
    fun dueForCheck(): Boolean {
        val lt = t("lastTry") ?: return true
        // For example, with lastTry at 09:00, a clock of 14:59 gives 21540 s and false, while
        // 15:00 gives true; a clock set earlier than lastTry gives a negative value and false.
        return Duration.between(lt, clock()).seconds >= 21600L
    }

    /** 套用一次授權伺服器回報；會寫入授權檔並重新判定 mode；回傳給使用者看的說明 */
    fun apply(r: Fetch): String {
        // Set even when the server was not reached, so a failed attempt also waits 6 hours before
        // the next one.
        setT("lastTry", clock())
        val msg = if (!r.reached) r.error else {
            // The server time also overwrites lastSeen, which feeds the next nowUtc.
            r.serverUtc?.let { setT("serverTime", it); setT("lastSeen", it) }
            val su = r.shopUrl
            // The URL is kept only if it starts with https and is at most 300 characters;
            // otherwise the previously stored value stays.
            if (su.lowercase().startsWith("https://") && su.length <= 300) state.put("shopUrl", r.shopUrl)
            if (r.shopText.isNotEmpty() && r.shopText.length <= 40) state.put("shopText", r.shopText)
            when (r.status) {
                "revoked" -> {
                    // Deleting the file means the evaluate at the end finds no payload.
                    state.put("blocked", "revoked"); licFile.delete()
                    "這份授權已停止使用"
                }
                "suspended" -> {
                    state.put("blocked", "suspended"); setT("lastOk", clock())
                    "這份授權目前暫停使用"
                }
                "ok" -> {
                    // The blob from the server must pass the same check before it replaces the
                    // file; a failed write is ignored, but lastOk is still updated.
                    val rr = XyLicense.check(r.blob, pubkeys, product, identity.hw, identity.sys)
                    if (rr.payload != null) {
                        try { writeAtomic(licFile, r.blob) } catch (e: Exception) {}
                        setT("lastOk", clock()); state.remove("blocked")
                        "已確認授權"
                    } else "伺服器給的授權驗不過（${rr.why}），請與我們聯絡"
                }
                "none" -> "伺服器上沒有這支${device}的授權"
                else -> "授權伺服器回報：" + (r.error.ifEmpty { r.status })
            }
        }
        lastMessage = msg
        saveState()
        // Runs after the state is saved, so the new mode reflects blocked, lastOk and any new or
        // deleted file.
        evaluate()
        return msg
    }

    /** 購買連結：伺服器給的就用，否則用預設網址（僅接受 https） */
    val shopUrl: String get() {
        val s = state.opt("shopUrl") as? String
        // The https prefix is checked again because the value is read back from the state file.
        if (s != null && s.lowercase().startsWith("https://")) return s
        return "https://shop.example/"
    }

    /** 購買按鈕文字：伺服器給的就用，否則「方案與價格請見官網」 */
    val shopText: String get() {
        val s = state.opt("shopText") as? String
        if (!s.isNullOrEmpty()) return s
        return "方案與價格請見官網"
    }

    /** 限時免費是 kind=trial 但 label 特別標 */
    val isPromo: Boolean get() = p("kind") == "trial" && p("label") == "限時免費"

    /** 只有買斷版可以自助換綁 */
    val canSelfRebind: Boolean get() = mode == LicMode.Full

    /** 換綁的確認文字 */
    fun rebindConfirmText(): String =
        "會產生一組新的「換綁密碼」，舊的那組立刻作廢。\n\n" +
        "拿到密碼後，到新${device}裝好同一套 App、複製新${device}的申請碼，\n" +
        "再到換綁登記頁填入密碼和申請碼，系統每天自動處理。\n" +
        "換好之後，這支${device}會自動停用。\n\n要產生換綁密碼嗎？"

    fun rebindStepsText(appName: String): String =
        "接下來：\n① 在新${device}下載並打開「$appName」（要連上網路），授權資訊按「複製」複製新的申請碼。\n" +
        "② 打開換綁登記頁，填入上面的換綁密碼和新${device}的申請碼，按「登記換綁」。\n" +
        "③ 系統每天自動處理，完成後在新${device}按「重新檢查」就生效；這支會自動停用。\n" +
        "※ 同一份授權 30 天內只能自動換綁一次；急用請 LINE 聯絡我們，人工換綁一樣免費。"

    // Falls back from label to kind, and then to an empty string.
    val planLabel: String get() = p("label") ?: (p("kind") ?: "")

    // A daysLeft of zero or less is shown as expiring today.
    private fun trialLeft(): String =
        if (isPromo) (if (daysLeft <= 0) "限時免費今天到期" else "限時免費，還剩 $daysLeft 天") else (if (daysLeft <= 0) "試用今天到期" else "試用中，還剩 $daysLeft 天")

    fun shortStatus(): String = when (mode) {
        LicMode.Pending -> "授權：尚未啟用試用"
        LicMode.Trial -> trialLeft()
        LicMode.Plan -> "授權：$planLabel" + (p("expires")?.let { "（到 $it）" } ?: "")
        LicMode.Gift -> "授權：重灌優待版"
        // The licensee name is added only when "to" is present and not empty.
        LicMode.Full -> "授權：買斷版" + (p("to")?.takeIf { it.isNotEmpty() }?.let { "（$it）" } ?: "")
        LicMode.NeedOnline -> "⚠ 需要連網啟用試用"
        LicMode.Expired -> if (isPromo) "⚠ 限時免費一年已到期" else "⚠ 試用已到期"
        LicMode.PlanExpired -> "⚠ 授權已到期"
        LicMode.Suspended -> "⚠ 授權已暫停"
        LicMode.Revoked -> "⚠ 授權已停止使用"
        LicMode.OfflineTooLong -> "⚠ 太久沒連上授權伺服器"
    }

    fun headline(): String = when {
        // An expired promo is handled before the mode switch, so it gets its own wording.
        isPromo && mode == LicMode.Expired -> "限時免費一年已到期"
        else -> when (mode) {
            LicMode.Pending -> "正在啟用試用"
            LicMode.Trial -> trialLeft()
            LicMode.Plan -> planLabel
            LicMode.Gift -> "重灌優待版"
            LicMode.Full -> "買斷版"
            LicMode.NeedOnline -> "需要連網啟用試用"
            LicMode.Expired -> "試用期已結束"
            LicMode.PlanExpired -> "授權已到期"
            LicMode.Suspended -> "授權目前暫停使用"
            LicMode.Revoked -> "授權已停止使用"
            LicMode.OfflineTooLong -> "需要連網確認授權"
        }
    }

    fun body(): String {
        // Used both by a non-promo Trial and by Expired.
        val suffix = "購買後綁定這支${device}。\n${shopText}（見下方按鈕）。"
        val to = p("to")?.takeIf { it.isNotEmpty() }?.let { "授權給：$it\n" } ?: ""
        return when (mode) {
            LicMode.Pending -> "第一次使用會向授權伺服器登記 30 天試用。\n連不上網路的話可以先用 3 天。"
            LicMode.Trial -> {
                if (isPromo) {
                    val exp = p("expires")
                    "這套 App 目前限時免費：這支${device}可以完整使用到 $exp（一年），不會自動扣款。\n" +
                    "到期後想繼續用，再購買授權即可。"
                } else {
                    val prefix = p("expires")?.let { "試用到 $it，" } ?: ""
                    "${prefix}試用期間所有功能都可以用。\n$suffix"
                }
            }
            LicMode.Gift -> "${to}授權編號：${p("id") ?: ""}"
            LicMode.Full -> "${to}授權編號：${p("id") ?: ""}\n綁定這支${device}，不限使用期限。"
            LicMode.Plan -> {
                val exp = p("expires")?.let { "\n有效期限到 $it（還剩 $daysLeft 天）" } ?: ""
                "${to}授權編號：${p("id") ?: ""}$exp"
            }
            LicMode.Suspended -> "這份授權目前已暫停使用，請與我們聯絡。"
            LicMode.Revoked -> "這份授權已移到其他裝置，或已停止使用。\n需要的話請與我們聯絡。"
            LicMode.OfflineTooLong -> "已經 14 天沒有連上授權伺服器。\n請連上網路後按「重新檢查」。"
            LicMode.PlanExpired -> "「${planLabel}」已在 ${p("expires")} 到期。\n續約後按「重新檢查」就會生效。"
            LicMode.NeedOnline -> "需要連上網路才能啟用 30 天試用。\n請連上網路後按「重新檢查」。"
            LicMode.Expired -> {
                if (isPromo) {
                    "這支${device}的限時免費一年已在 ${p("expires")} 到期。\n$suffix\n付款後按「重新檢查」就會生效。"
                } else {
                    "$suffix\n付款後按「重新檢查」就會生效。"
                }
            }
        }
    }
}
