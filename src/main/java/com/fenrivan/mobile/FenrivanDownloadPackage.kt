/*
 * Registers the download module with React Native: each createNativeModules call makes one new
 * FenrivanDownloadModule bound to the given context.
 */
package com.fenrivan.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's own package of native modules. */
class FenrivanDownloadPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(FenrivanDownloadModule(reactContext))
}
