/*
 * Stand-in for the host's NativeActivity under Robolectric, which has none: the real onCreate casts
 * the class loader to BaseDexClassLoader and loads the native code. This shadow runs plain
 * Activity.onCreate instead; the native core's part is stubs/cryptowatch.c.
 */
package com.quatato.stubs

import android.app.Activity
import android.app.NativeActivity
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(NativeActivity::class)
class ShadowNativeActivity : ShadowActivity() {
    @Implementation
    protected fun onCreate(savedInstanceState: Bundle?) {
        reflector(PlainActivity::class.java, realActivity).onCreate(savedInstanceState)
    }

    @ForType(Activity::class)
    interface PlainActivity { @Direct fun onCreate(savedInstanceState: Bundle?) }
}
