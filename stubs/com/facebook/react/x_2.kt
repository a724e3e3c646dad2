// Stand-in for React Native's React host, written for this project: not React Native's code. It runs no
// JavaScript; it makes the native modules, which a caller takes by name as JavaScript's NativeModules does.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class x_2(
  private val context: Context,
  private val packages: List<ReactPackage>,
) {
  var mainComponentName: String? = null
    private set
  private var modules: Map<String, NativeModule>? = null

  /** Makes one ReactApplicationContext and every package's native modules, on the first start only. */
  fun start(mainComponentName: String?) {
    this.mainComponentName = mainComponentName
    if (modules == null) {
      val reactContext = ReactApplicationContext(context)
      modules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
    }
  }

  val moduleNames: Set<String> get() = modules.orEmpty().keys

  fun getNativeModule(name: String): NativeModule? = modules?.get(name)
}
