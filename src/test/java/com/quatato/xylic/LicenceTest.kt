/*
 * Plain JUnit tests of the licence core: LicRules decisions and clock handling, XyLicense with a
 * freshly generated P-256 key, the Gate's reaction to files and server replies, and XyHttp against
 * the LicServer stub. Gates use a temp dir, a fixed identity and a clock lambda over now, so
 * moving now also shifts the time seen by gates already built.
 */
package com.quatato.xylic

import com.quatato.stubs.LicServer
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceTest {
    private val t0 = Instant.parse("2026-03-01T10:00:00Z")
    private fun days(n: Long) = t0.plus(Duration.ofDays(n))
    private val me = Identity("hw1", "sys1", "weak1")
    private var now = t0
    private val dir: File = Files.createTempDirectory("lic").toFile()
    /**
     * Each call builds and starts a new Gate on the same dir, so it sees files left there by
     * earlier gates.
     */
    private fun gate() = Gate("p", "1.0", dir, me, clock = { now }).also { it.start() }

    @Test fun decideFollowsBlockedThenLicenceThenOffline() {
        // firstSeen is always t0, and lastOk defaults to t0.
        fun d(kind: String?, exp: String?, blocked: String? = null, at: Instant = t0, lastOk: Instant? = t0) =
            LicRules.decide(kind, exp?.let { LocalDate.parse(it) }, blocked, at, lastOk, t0)
        assertEquals(LicMode.Revoked to 0, d("full", null, "revoked"))
        assertEquals(LicMode.Suspended to 0, d("full", null, "suspended"))
        // Two days in is inside the 3-day grace. At exactly three days, now < firstSeen+3 fails,
        // so the mode is NeedOnline.
        assertEquals(LicMode.Pending to 0, d(null, null, at = days(2)))
        assertEquals(LicMode.NeedOnline to 0, d(null, null, at = days(3)))
        // Expiry five UTC days after t0's date leaves 5. Expiry on t0's own date leaves 0 and is
        // still Trial, and one day earlier gives Expired.
        assertEquals(LicMode.Trial to 5, d("trial", "2026-03-06"))
        assertEquals(LicMode.Trial to 0, d("trial", "2026-03-01"))
        assertEquals(LicMode.Expired to 0, d("trial", "2026-02-28"))
        assertEquals(LicMode.Full to 0, d("full", null))
        assertEquals(LicMode.Gift to 0, d("gift", null))
        // An unrecognised kind such as year is handled as a plan, with 30 days left here.
        assertEquals(LicMode.Plan to 30, d("year", "2026-03-31"))
        assertEquals(LicMode.PlanExpired to 0, d("year", "2026-02-01"))
        // Fifteen days since lastOk exceeds 14, so even a full licence becomes OfflineTooLong. A
        // check on day 14 keeps it Full, and with no lastOk the count starts from firstSeen.
        assertEquals(LicMode.OfflineTooLong to 0, d("full", null, at = days(15)))
        assertEquals(LicMode.Full to 0, d("full", null, at = days(15), lastOk = days(14)))
        assertEquals(LicMode.OfflineTooLong to 0, d("full", null, at = days(15), lastOk = null))
    }

    @Test fun clockSetBackDoesNotRewind() {
        // The latest of clock, lastSeen and server time wins, so a clock at t0 cannot pull time
        // back from day 5.
        assertEquals(days(5), LicRules.effectiveNow(t0, days(5), days(2)))
        assertEquals(days(6), LicRules.effectiveNow(t0, days(5), days(6)))
        // fmt output parses back to the same instant, and non-ISO text gives null.
        assertEquals(t0, LicRules.parseUtc(LicRules.fmt(t0)))
        assertNull(LicRules.parseUtc("yesterday"))
    }

    @Test fun licenceVerifiesOnlyUnchangedForThisProductAndDevice() {
        // A real secp256r1 key pair, so signatures go through the same SHA256withECDSA check that
        // XyLicense uses.
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val keys = mapOf("t" to Base64.getEncoder().encodeToString(kp.public.encoded))
        fun lic(p: JSONObject): String {
            val b = p.toString().toByteArray()
            val s = Signature.getInstance("SHA256withECDSA").run { initSign(kp.private); update(b); sign() }
            return Base64.getEncoder().encodeToString(b) + "." + Base64.getEncoder().encodeToString(s)
        }
        val p = JSONObject().put("product", "p").put("hw", "hw1").put("sys", "sys1").put("kind", "full")
        val good = lic(p)
        assertEquals("full", XyLicense.check(good, keys, "p", "hw1", "sys1").payload!!.get("kind"))
        // A new body with the old signature fails at the signature step, before product or device
        // are compared.
        val changed = Base64.getEncoder().encodeToString(p.put("kind", "gift").toString().toByteArray()) + "." + good.substringAfter('.')
        assertEquals("簽章不符", XyLicense.check(changed, keys, "p", "hw1", "sys1").why)
        assertEquals("不是這套 App 的授權", XyLicense.check(good, keys, "q", "hw1", "sys1").why)
        assertEquals("不是這支裝置的授權", XyLicense.check(good, keys, "p", "hw2", "sys1").why)
        // Text with no dot is a single part, which is a format error.
        assertEquals("格式不對", XyLicense.check("%%%", keys, "p", "hw1", "sys1").why)
        // The app's own key table rejects a licence signed by the test key.
        assertNull(XyLicense.check(good, LicRules.KEYS, "p", "hw1", "sys1").payload)
    }

    @Test fun brokenLicenceIsDeletedAndTrialNeedsOnlineAfterThreeDays() {
        // Unverifiable licence text is removed when the gate starts, and the install stays
        // Pending.
        File(dir, "p.lic").writeText("broken")
        val g = gate()
        assertFalse(g.hasLicFile)
        assertEquals(LicMode.Pending, g.mode)
        assertEquals("授權：尚未啟用試用", g.shortStatus())
        now = days(3)
        // A gate built at day 3 decides NeedOnline. The gate from t0 also turns locked on
        // re-evaluation because it reads the same clock.
        assertEquals(LicMode.NeedOnline, gate().evaluate())
        assertTrue(g.evaluate().locked)
        assertEquals("需要連網啟用試用", g.headline())
        assertTrue(g.body().startsWith("需要連上網路才能啟用 30 天試用"))
    }

    /**
     * A reply marked as reached, carrying only the fields these tests set.
     */
    private fun fetch(status: String, blob: String = "", url: String = "", text: String = "") = Fetch().apply {
        reached = true; this.status = status; this.blob = blob; shopUrl = url; shopText = text
    }

    @Test fun serverAnswersChangeTheMode() {
        val g = gate()
        File(dir, "p.lic").writeText("x")
        // revoked removes the licence file and returns a user message. suspended likewise sets its
        // own mode.
        assertEquals("這份授權已停止使用", g.apply(fetch("revoked")))
        assertFalse(g.hasLicFile)
        assertEquals(LicMode.Revoked, g.mode)
        assertEquals("這份授權目前暫停使用", g.apply(fetch("suspended")))
        assertEquals(LicMode.Suspended, g.mode)
        // An ok reply whose blob fails verification reports the reason and leaves the mode as it
        // was.
        assertEquals("伺服器給的授權驗不過（格式不對），請與我們聯絡", g.apply(fetch("ok", "junk")))
        assertEquals(LicMode.Suspended, g.mode)
        assertEquals("授權伺服器回報：busy", g.apply(fetch("busy")))
        // Even an unknown status counts as a completed check: it is not due now but is due one day
        // later.
        assertFalse(g.dueForCheck())
        now = days(1)
        assertTrue(g.dueForCheck())
    }

    @Test fun shopLinkMustBeHttpsAndShort() {
        val g = gate()
        // An http link and a 41-character label are both refused, leaving the default link and the
        // default label.
        g.apply(fetch("none", url = "http://shop.example/x", text = "x".repeat(41)))
        assertEquals("https://shop.example/", g.shopUrl)
        assertEquals("方案與價格請見官網", g.shopText)
        // A link this long is refused too, while the short label is taken.
        g.apply(fetch("none", url = "https://s.example/" + "x".repeat(300), text = "買"))
        assertEquals("https://shop.example/", g.shopUrl)
        assertEquals("買", g.shopText)
        // The https scheme is matched regardless of case, and the link is kept as given.
        g.apply(fetch("none", url = "HTTPS://s.example/a"))
        assertEquals("HTTPS://s.example/a", g.shopUrl)
    }

    @Test fun errorReplyAndUnreachableServer() {
        val server = LicServer().start()
        val g = gate()
        try {
            // An empty hw makes the stub reply with an error, which apply reports as the server's
            // message.
            val r = XyHttp.fetch(Identity("", "s", "w"), "p", "1.0")
            assertEquals("授權伺服器回報：缺少產品代號或機碼", g.apply(r))
            assertEquals("伺服器上沒有這支手機的授權", g.apply(XyHttp.fetch(me, "p", "1.0")))
            assertEquals("這支手機沒有可以換綁的授權", XyHttp.fetchRebindKey(me, "p", "1.0").message)
        } finally { server.stop() }
        // With the stub stopped the fetch cannot connect, and the rebind fetch comes back not ok.
        val msg = g.apply(XyHttp.fetch(me, "p", "1.0"))
        assertTrue(msg, msg.startsWith("連不上授權伺服器（"))
        assertFalse(XyHttp.fetchRebindKey(me, "p", "1.0").ok)
    }

    @Test fun rebindKeyIsCheckedBeforeUse() {
        val ok = XyHttp.parseRebindKey("""{"ok":true,"key":"ABCD-2345-WXYZ-6789","url":"https://r.example/x"}""")
        assertEquals(RebindKey(true, "ABCD-2345-WXYZ-6789", "https://r.example/x", ""), ok)
        // Changing only the last character, or moving a dash, fails rebindKeyOk.
        assertFalse(XyHttp.rebindKeyOk("ABCD-2345-WXYZ-6780"))
        assertFalse(XyHttp.rebindKeyOk("ABCD2345-WXYZ-67899"))
        // A key with a letter O in its last group, together with an http link, yields a failed
        // result that carries a fixed link and message.
        val bad = XyHttp.parseRebindKey("""{"ok":true,"key":"ABCD-2345-WXYZ-678O","url":"http://r.example/x"}""")
        assertEquals(RebindKey(false, "", "https://lic.vendor.example/rebind", "伺服器給的換綁密碼格式不對，請 LINE 聯絡我們"), bad)
        // Without a message the client supplies its own, while a server message is passed through.
        assertEquals("沒有拿到換綁密碼，請 LINE 聯絡我們", XyHttp.parseRebindKey("""{"ok":false}""").message)
        assertEquals("滿了", XyHttp.parseRebindKey("""{"ok":false,"message":"滿了"}""").message)
        // A reply that is not JSON gives the unreadable-reply message.
        assertEquals("授權伺服器的回應看不懂，請稍後再試或 LINE 聯絡我們", XyHttp.parseRebindKey("<html>").message)
    }
}
