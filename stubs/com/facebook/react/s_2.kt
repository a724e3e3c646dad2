// Stand-in for React Native's activity delegate, written for this project: not React Native's code.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class s_2(
  private val activity: Activity,
  private val mainComponentName: String?,
) {
  /** Starts the app's React host for the main component. */
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as u_2).b().start(mainComponentName)
  }
}
