// Stand-in for React Native's native-module base, written for this project: not React Native's code.
package com.facebook.react.bridge

/**
 * This stub drops the context, whereas React Native's base class keeps it for
 * getReactApplicationContext().
 */
abstract class ReactContextBaseJavaModule(
  reactContext: ReactApplicationContext,
) : NativeModule {
  override fun invalidate() {}
}
