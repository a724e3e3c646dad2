// Stand-in for React Native's annotation on methods that JavaScript can call, written for this project:
// not React Native's code.
package com.facebook.react.bridge

/**
 * Has no isBlockingSynchronousMethod argument, unlike React Native's annotation.
 */
annotation class ReactMethod
