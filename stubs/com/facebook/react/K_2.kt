// Stand-in for React Native's native-library loader, written for this project: not React Native's code.
// There is nothing native to load here.
package com.facebook.react

import android.content.Context

object K_2 {
  fun a(context: Context) {}
}
