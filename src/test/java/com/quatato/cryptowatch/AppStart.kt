package com.quatato.cryptowatch

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.quatato.stubs.LicServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test of its own: `mvn -q test -Dtest=AppStart` runs the app in Robolectric as
 * Android would (licence server stand-in, startup provider, LicApp, LicMainActivity) and prints its
 * licence status once the first online check is done.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val server = LicServer().start()
        try {
            val act = launch()
            println(act.licStatus())
            println(act.licLocked())
            println(LicHook.gate(act).lastMessage)
        } finally { server.stop() }
    }

    companion object {
        /** Builds LicMainActivity through LicApp (create, start, resume) and lets its first online check finish. */
        fun launch(): LicMainActivity {
            forgetGate()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatato.cryptowatch.androidx-startup")
            MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())   // what ML Kit's init provider does
            val act = Robolectric.buildActivity(LicMainActivity::class.java).setup().get()
            idleUntil { LicHook.gate(act).lastMessage.isNotEmpty() }
            return act
        }

        /** LicHook caches its Gate for the process; a test's fresh install needs a new one. */
        fun forgetGate() = LicHook::class.java.getDeclaredField("gate").apply { isAccessible = true }.set(LicHook, null)

        /** Runs the paused main looper until done() holds, for at most 10 s. */
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }

        /** Every TextView (buttons and edit fields too) under v. */
        fun texts(v: View): List<TextView> =
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
    }
}
