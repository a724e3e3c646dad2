// Stand-in for React Native's activity base, written for this project: not React Native's code.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class o_2 : Activity() {

  protected abstract fun j0(): s_2

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    j0().onCreate(savedInstanceState)
  }

  /** No JavaScript handles Back here, so Back always goes to c(). */
  @Deprecated("Deprecated in Android")
  override fun onBackPressed() = c()

  /** Android's default Back. */
  open fun c() = super.onBackPressed()
}
