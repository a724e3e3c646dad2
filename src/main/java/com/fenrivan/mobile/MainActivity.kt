/*
 * Hosts the JavaScript component named main. On Android 11 and lower, c() moves the task to the
 * background and calls super.c() only if that move fails; later versions always call super.c().
 */
package com.fenrivan.mobile

import X3.d_2
import android.os.Build
import android.os.Bundle
import com.facebook.react.defaults.a_2
import com.facebook.react.defaults.b_2
import com.facebook.react.o_2
import com.facebook.react.s_2

class MainActivity : o_2() {

  protected fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    d_2.k(this)
    // Passes null instead of savedInstanceState, so the superclass never receives saved state.
    super.onCreate(null)
  }

  protected override fun j0(): s_2 {
    val delegate = object : b_2(this, getMainComponentName(), a_2.a()) {}
    return a3.o_2(this, true, delegate)
  }

  override fun c() {
    // On Android 11 and lower, send the task to the background instead of finishing it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.c()
      }
      return
    }
    super.c()
  }
}
