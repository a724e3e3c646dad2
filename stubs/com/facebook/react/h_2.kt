// Stand-in for React Native's autolinked package list, written for this project: not React Native's code.
// No package is autolinked here.
package com.facebook.react

import android.app.Application

class h_2(application: Application) {
  fun a(): MutableList<ReactPackage> = mutableListOf()
}
