// Stand-in for React Native's default activity delegate, written for this project: not React Native's code.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.s_2

open class b_2(
  activity: Activity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : s_2(activity, mainComponentName)
