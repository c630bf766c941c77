/*
 * Holds the licence rules: issuer keys, UTC timestamp parsing and formatting, and decide(), which
 * turns licence fields and timestamps into a mode plus days left.
 */
package com.quatato.xylic

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/** 授權規則：公鑰、時間格式、模式判定。 */
object LicRules {
    /**
     * 公鑰（X.509、base64）依名稱。發行者的公鑰不在這份原始碼裡：這兩個是佔位，
     * 不是有效的金鑰，任何授權都驗不過。
     */
    val KEYS: Map<String, String> = mapOf("main" to "", "trial" to "")

    /**
     * A licence-less install stays Pending for this many days after firstSeen, then becomes
     * NeedOnline.
     */
    private const val GRACE_DAYS = 3L
    /**
     * Going longer than this since the last good check (or since firstSeen if there is none) gives
     * OfflineTooLong.
     */
    private const val OFFLINE_DAYS = 14L

    /**
     * Anything that is not a String, or text Instant cannot parse, becomes null.
     */
    fun parseUtc(v: Any?): Instant? = (v as? String)?.let { try { Instant.parse(it) } catch (e: Exception) { null } }

    fun fmt(t: Instant): String = t.truncatedTo(ChronoUnit.SECONDS).toString()

    /** 取最晚的時間，把時鐘調回去也不會讓授權倒退 */
    fun effectiveNow(clock: Instant, lastSeen: Instant?, serverTime: Instant?): Instant =
        listOfNotNull(clock, lastSeen, serverTime).max()

    /** 依授權內容判定模式與剩餘天數 */
    fun decide(kind: String?, expires: LocalDate?, blocked: String?, now: Instant,
               lastOk: Instant?, firstSeen: Instant): Pair<LicMode, Int> {
        // A blocked state wins over any licence kind.
        when (blocked) {
            "revoked" -> return LicMode.Revoked to 0
            "suspended" -> return LicMode.Suspended to 0
        }
        if (kind == null)
            return (if (now < firstSeen.plus(Duration.ofDays(GRACE_DAYS))) LicMode.Pending else LicMode.NeedOnline) to 0
        // Counts whole UTC days from today to expires. Expiring today gives 0 and still counts,
        // yesterday gives -1, and no expires gives 0.
        val left = expires?.let { ChronoUnit.DAYS.between(now.atZone(ZoneOffset.UTC).toLocalDate(), it).toInt() } ?: 0
        val mode = when (kind) {
            "full" -> LicMode.Full
            "gift" -> LicMode.Gift
            "trial" -> if (left < 0) LicMode.Expired else LicMode.Trial
            else -> if (left < 0) LicMode.PlanExpired else LicMode.Plan
        }
        // Skipped for locked modes. The comparison is strict, so exactly 14 days offline still
        // passes.
        if (!mode.locked && Duration.between(lastOk ?: firstSeen, now) > Duration.ofDays(OFFLINE_DAYS))
            return LicMode.OfflineTooLong to 0
        return mode to left.coerceAtLeast(0)
    }
}
