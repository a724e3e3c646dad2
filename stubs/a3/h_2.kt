// Stand-in for Expo's React host factory, written for this project: not Expo's code.
package a3

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.x_2

object h_2 {
  fun b(context: Context, packages: List<ReactPackage>): x_2 = x_2(context, packages)
}
