/*
 * Checks that starting MainActivity leaves the download module on the host. It also checks how
 * Back behaves: on the default SDK it finishes the activity, and with SDK_INT forced to 30 it
 * moves the task to the back instead.
 */
package com.fenrivan.mobile

import android.os.Build
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {

  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun startLeavesTheHostWithTheDownloadModule() {
    val host = (start().application as MainApplication).b()

    assertTrue(host.getNativeModule("FenrivanDownload") is FenrivanDownloadModule)
  }

  @Test
  fun backOnAndroid12AndUpFinishesTheActivity() {
    val activity = start()

    activity.onBackPressed()

    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun backOnAndroid11AndLowerMovesTheTaskToBack() {
    val activity = start()
    // SDK_INT is static final, so it is changed by reflection. The finally block sets it back to
    // 35 even if onBackPressed throws, so it does not stay at 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}
