// Stand-in for React Native's new-architecture entry point, written for this project: not React Native's code.
package com.facebook.react.defaults

import u1.d_2

object a_2 {
  var releaseLevel: d_2? = null
    private set

  /** Whether Fabric is on: the new architecture is always on here. */
  fun a(): Boolean = true

  /** Sets the release level. */
  fun e(level: d_2) {
    releaseLevel = level
  }
}
