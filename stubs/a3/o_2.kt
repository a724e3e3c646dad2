// Stand-in for Expo's activity delegate wrapper, written for this project: not Expo's code.
package a3

import android.app.Activity
import android.os.Bundle
import com.facebook.react.s_2

class o_2(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: s_2,
) : s_2(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
  }
}
