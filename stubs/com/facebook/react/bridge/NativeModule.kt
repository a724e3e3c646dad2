// Stand-in for React Native's native module, written for this project: not React Native's code.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}
