/*
 * Robolectric tests of the licence flow in the running app: startup status, the licence page, the
 * locked dialog, the background watch schedule, the worker's notifications and notify(). Each test
 * instance starts its own LicServer stub. Before each test the visible flag and the cached gate
 * are reset, so every test starts as a fresh install unless it writes a state file first.
 */
package com.quatato.cryptowatch

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.quatato.cryptowatch.AppStart.Companion.forgetGate
import com.quatato.cryptowatch.AppStart.Companion.idleUntil
import com.quatato.cryptowatch.AppStart.Companion.launch
import com.quatato.cryptowatch.AppStart.Companion.texts
import com.quatato.stubs.LicServer
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LicenceAppTest {
    /**
     * A var because the licence page test stops this server and starts a new one.
     */
    private var server = LicServer().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun fresh() { MainActivity.visible = false; forgetGate() }
    @After fun stop() { server.stop() }

    /** A first use 4 days ago without a licence: NeedOnline, locked. */
    private fun lockedInstall() = File(ctx.filesDir, "license").apply { mkdirs() }.resolve("${LicHook.PRODUCT}.state")
        .writeText("""{"firstSeen":"${Instant.now().minus(Duration.ofDays(4))}"}""")

    /**
     * The licence page must be what act started. It is then built from that exact intent and run
     * through setup.
     */
    private fun page(act: LicMainActivity): LicenseActivity {
        val started = shadowOf(act).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(LicenseActivity::class.java, started).setup().get()
    }
    private fun LicenseActivity.shown() = texts(window.decorView).map { it.text.toString() }
    /**
     * Buttons are TextViews, so this finds a button by its label and clicks the first match.
     */
    private fun LicenseActivity.click(label: String) = texts(window.decorView).first { it.text == label }.performClick()

    @Test fun startPublishesStatusAfterTheOnlineCheck() {
        val act = launch()
        assertEquals("授權：尚未啟用試用", act.licStatus())
        assertFalse(act.licLocked())
        val g = LicHook.gate(act)
        assertEquals("伺服器上沒有這支手機的授權", g.lastMessage)
        // A check that has just reached the server makes the next one not due yet.
        assertFalse(g.dueForCheck())
        assertEquals("https://shop.example/buy", g.shopUrl)
        assertEquals("看方案與購買", g.shopText)
    }

    @Test fun licencePageShowsTextsCopiesCodeAndChecksAgain() {
        // Stopped before launch, so the first check cannot reach the server.
        server.stop()
        val act = launch()
        act.licOpen()
        val p = page(act)
        val g = LicHook.gate(act)
        assertTrue(p.shown().containsAll(listOf(g.headline(), g.body(), "申請碼：" + g.identity.hw, "方案與價格請見官網")))
        assertTrue(p.shown().any { it.startsWith("連不上授權伺服器（") })
        p.click("複製")
        assertEquals(g.identity.hw, (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // A stopped stub is not restarted, so a new one serves the recheck.
        server = LicServer().start()
        p.click("重新檢查")
        // The recheck finishes asynchronously, so the main looper runs until the page shows the
        // server's answer.
        idleUntil { "伺服器上沒有這支手機的授權" in p.shown() }
        assertTrue(p.shown().containsAll(listOf("伺服器上沒有這支手機的授權", "看方案與購買")))
        p.click("看方案與購買")
        assertEquals("https://shop.example/buy", shadowOf(p).nextStartedActivity.dataString)
    }

    @Test fun lockedDialogLeadsToThePage() {
        // firstSeen 4 days back is past the 3-day grace with no licence, so the gate decides
        // NeedOnline.
        lockedInstall()
        val act = launch()
        assertTrue(act.licLocked())
        assertEquals("⚠ 需要連網啟用試用", act.licStatus())
        act.licBlocked()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val g = LicHook.gate(act)
        assertEquals(g.body() + "\n\n" + LicHook.LOCKED_NOTE, shadowOf(d).message)
        assertEquals("需要連網啟用試用", shadowOf(d).title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog button's listener is dispatched through the main looper, so that looper must
        // run before the started page is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page(act).shown().contains(g.headline()))
    }

    @Test fun backgroundWatchIsScheduledOnceAndCancelled() {
        val act = launch()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        val wm = WorkManager.getInstance(ctx)
        // Cancelled work stays queryable, so only unfinished entries count.
        fun infos() = wm.getWorkInfosForUniqueWork("cryptowatch_bg").get().filter { !it.state.isFinished }
        act.scheduleBg(true, 10)
        // A 10-minute request runs every 15 minutes, WorkManager's shortest periodic interval.
        assertEquals(15 * 60000L, infos().single().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, infos().single().constraints.requiredNetworkType)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(act).lastRequestedPermission.requestedPermissions)
        // With the same unique name, the new interval replaces the old work instead of adding a
        // second one.
        act.scheduleBg(true, 30)
        assertEquals(30 * 60000L, infos().single().periodicityInfo!!.repeatIntervalMillis)
        act.scheduleBg(false, 30)
        assertTrue(infos().isEmpty())
    }

    private fun runWorker(answer: String?) {
        File(ctx.filesDir, "bgcheck.txt").apply { if (answer == null) delete() else writeText(answer) }
        val w = TestWorkerBuilder.from(ctx, BgWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // doWork runs on its own thread while this thread idles the paused main looper, so
        // anything it posts to the main thread can finish.
        val run = Executors.newSingleThreadExecutor().submit<Any> { w.doWork() }
        idleUntil { run.isDone }
        run.get()
    }

    @Test fun backgroundRunPostsTheNativeAnswer() {
        // A 1 on line one sends the notification to the warning channel. Line two becomes the
        // title, and every later line, newlines kept, becomes the body.
        runWorker("1\n餘額變動\n地址 A 多了 1 BTC\n第二行")
        val n = notes.single()
        assertEquals(Notes.WARN, n.channelId)
        assertEquals("餘額變動", n.extras.getString("android.title"))
        assertEquals("地址 A 多了 1 BTC\n第二行", n.extras.getString("android.text"))
    }

    @Test fun backgroundRunSkips() {
        // None of these runs may post: no answer file, an answer without a body, the app in the
        // foreground, and a locked licence.
        runWorker(null)
        runWorker("1\n只有標題")
        MainActivity.visible = true
        runWorker("0\n標題\n內文")
        MainActivity.visible = false
        lockedInstall()
        // The gate is dropped so the worker reads the state file just written.
        forgetGate()
        runWorker("0\n標題\n內文")
        assertTrue(notes.isEmpty())
    }

    @Test fun notifyPostsOnThePlainChannel() {
        launch().notify("標題", "內文", false)
        assertEquals(Notes.PLAIN, notes.single().channelId)
        // Both channels exist after the first post, not only the one that was used.
        assertEquals(2, shadowOf(ctx.getSystemService(NotificationManager::class.java)).notificationChannels.size)
    }
}
