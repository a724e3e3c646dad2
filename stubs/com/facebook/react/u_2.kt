// Stand-in for React Native's application interface, written for this project: not React Native's code.
package com.facebook.react

interface u_2 {
  fun b(): x_2
}
