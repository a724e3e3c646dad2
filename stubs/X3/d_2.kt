// Stand-in for Expo's splash-screen registration, written for this project: not Expo's code. No splash screen is shown here.
package X3

import android.app.Activity

object d_2 {
  fun k(activity: Activity) {}
}
