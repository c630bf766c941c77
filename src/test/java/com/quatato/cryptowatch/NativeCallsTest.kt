/*
 * Robolectric tests of the calls the native core makes on MainActivity, run against a freshly
 * launched LicMainActivity. They cover text prompts, clipboard reads, saving and sharing, file
 * picking, scanning, links, back and lifecycle counters, and window bars. The activity's replies
 * are read from the cryptowatch.text system property as key=value, and an error value starts with
 * !.
 */
package com.quatato.cryptowatch

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.text.InputType
import android.widget.EditText
import androidx.core.view.WindowCompat
import androidx.test.platform.app.InstrumentationRegistry
import com.quatato.cryptowatch.AppStart.Companion.idleUntil
import com.quatato.cryptowatch.AppStart.Companion.launch
import com.quatato.cryptowatch.AppStart.Companion.texts
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The calls the native core makes on MainActivity, run on the started LicMainActivity. */
@RunWith(RobolectricTestRunner::class)
class NativeCallsTest {
    /**
     * Built per test instance, so each test gets an activity launched after its first online
     * check.
     */
    private val act = launch()
    /**
     * Clearing this property before a call lets a test tell a new reply from an old one.
     */
    private fun sent(): String? = System.getProperty("cryptowatch.text")
    private fun clearSent() = System.clearProperty("cryptowatch.text")

    @Test fun askTextSendsOnOkOnly() {
        // Kind 1 expects multi-line text without suggestions, kind 2 a number field, and kind 0
        // plain text.
        for ((kind, type) in listOf(1 to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS), 2 to InputType.TYPE_CLASS_NUMBER, 0 to InputType.TYPE_CLASS_TEXT)) {
            clearSent()
            act.askText("k$kind", "標題", "舊的", kind)
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // A second prompt while one is open is ignored, so the first dialog stays the latest.
            act.askText("again", "又一個", "", kind)
            assertEquals(d, ShadowDialog.getLatestDialog())
            val et = texts(d.window!!.decorView).filterIsInstance<EditText>().first()
            assertEquals(type, et.inputType)
            // The neutral button empties the field and keeps the dialog open.
            d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            assertEquals("", et.text.toString())
            assertTrue(d.isShowing)
            et.setText("新的")
            // Kind 0 is cancelled with the negative button and sends nothing. Kinds 1 and 2
            // confirm and send key=text.
            d.getButton(if (kind == 0) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
            // Button listeners are dispatched through the main looper, so it is idled before
            // checking.
            shadowOf(act.mainLooper).idle()
            assertFalse(d.isShowing)
            assertEquals(if (kind == 0) null else "k$kind=新的", sent())
        }
    }

    @Test fun clipReadsTheFirstItem() {
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard reads as an empty string.
        assertEquals("", act.clip())
        // With two items, only the first item's text is returned.
        cm.setPrimaryClip(ClipData.newPlainText("", "bc1qaddress").apply { addItem(ClipData.Item("second")) })
        assertEquals("bc1qaddress", act.clip())
    }

    @Test fun saveTextSharesTheNewestFile() {
        // The mime type follows the extension regardless of case, and the share subject follows
        // the type.
        for ((name, type, subj) in listOf(Triple("月結.CSV", "text/csv", "每月結算"), Triple("清單.txt", "text/plain", "地址清單"))) {
            assertTrue(act.saveText(name, "a,b"))
            // Only the newest file remains in cache/out, so the first loop's file is gone in the
            // second loop.
            assertArrayEquals(arrayOf(name), File(act.cacheDir, "out").list())
            shadowOf(act.mainLooper).idle()
            // The share is wrapped in a chooser, and the send intent is its EXTRA_INTENT.
            val send = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(type, send.type)
            assertEquals(subj, send.getStringExtra(Intent.EXTRA_SUBJECT))
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The stream is a content URI from the app's file provider, and it reads back the
            // saved text.
            assertEquals("com.quatato.cryptowatch.files", uri.authority)
            assertEquals("a,b", act.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        }
    }

    /** A document provider standing in for the system picker's source. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        /**
         * The name, mime type and backing file all come from the URI's query parameters, so one
         * provider serves any test file.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(u.getQueryParameter("name"))) }
        override fun getType(u: Uri) = u.getQueryParameter("type")
        override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(u.getQueryParameter("file")!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    private fun pick(kind: String, name: String, type: String, size: Long): String {
        // setLength gives a file of exactly size bytes without writing them.
        val f = File.createTempFile("picked", null).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }
        act.pickFile(kind)
        val asked = shadowOf(act).nextStartedActivityForResult
        assertEquals(if (kind == "img") "image/*" else "*/*", asked.intent.type)
        clearSent()
        val uri = Uri.parse("content://picked/x").buildUpon().appendQueryParameter("name", name)
            .appendQueryParameter("type", type).appendQueryParameter("file", f.path).build()
        // The URI is returned as a successful result. The copy finishes asynchronously, so the
        // looper is idled until a reply appears.
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        idleUntil { sent() != null }
        f.delete()
        return sent()!!
    }

    @Test fun pickedFilesAreCopiedUnderSafeNames() {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        // Slashes and colons become underscores, and the extension comes from the png type, so
        // a/b:c turns into a_b_c.png under cache/in.
        val img = pick("img", "a/b:c", "image/png", 10).substringAfter("pick_img=")
        assertEquals(File(act.cacheDir, "in/a_b_c.png").path, img)
        assertEquals(10, File(img).length())
        // A blank name falls back to the default name, with the txt extension.
        val txt = pick("txt", "", "text/plain", 5)
        assertEquals("pick_txt=" + File(act.cacheDir, "in/地址清單.txt").path, txt)
        // A new pick clears earlier copies.
        assertFalse(File(img).exists())
        // 30 MB here is 30 × 1024 × 1024 = 31457280 bytes. One byte more is refused with an error
        // reply, and nothing is kept in cache/in.
        assertEquals("pick_txt=!「big.txt」超過 30 MB", pick("txt", "big.txt", "text/plain", 30L * 1024 * 1024 + 1))
        assertEquals(0, File(act.cacheDir, "in").list()!!.size)
        act.pickFile("img")
        clearSent()
        // A cancelled pick sends no reply.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(sent())
    }

    @Test fun scanWithoutPlayServicesSaysWhy() {
        clearSent()
        act.scanQr()
        idleUntil { sent() != null }
        // Scanning cannot run in this environment, and the reply comes back as an error value.
        assertTrue(sent(), sent()!!.startsWith("scan=!"))
    }

    @Test fun linksBackKeyResumeAndWindow() {
        act.openUrl("http://example.com")
        // Only https links are opened, and http is dropped.
        assertNull(shadowOf(act).nextStartedActivity)
        act.openUrl("https://example.com/a")
        assertEquals("https://example.com/a", shadowOf(act).nextStartedActivity.dataString)
        // Back presses and resumes are counted in system properties, so the test compares before
        // and after values rather than absolute ones.
        val backs = System.getProperty("cryptowatch.back")?.toInt() ?: 0
        @Suppress("DEPRECATION") act.onBackPressed()
        assertEquals("${backs + 1}", System.getProperty("cryptowatch.back"))
        // visible is true while the activity is resumed and is cleared on pause.
        assertTrue(MainActivity.visible)
        val resumes = System.getProperty("cryptowatch.resume").toInt()
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(act)
        assertFalse(MainActivity.visible)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(act)
        assertEquals("${resumes + 1}", System.getProperty("cryptowatch.resume"))
        act.finishApp()
        // finishApp moves the task to the back instead of finishing it.
        assertTrue(shadowOf(act).isTaskMovedToBack)
        val bars = WindowCompat.getInsetsController(act.window, act.window.decorView)
        // Light bar appearance is on at start. barStyle(false) turns it off for both the status
        // and navigation bars.
        assertTrue(bars.isAppearanceLightStatusBars)
        act.barStyle(false)
        assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
        // insets() returns four values.
        assertEquals(4, act.insets().size)
    }
}
