// Stand-in for React Native's application context, written for this project: not React Native's code.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

class ReactApplicationContext(context: Context) : ContextWrapper(context) {
  /** Runs the runnable on Android's main looper. */
  fun runOnUiQueueThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
