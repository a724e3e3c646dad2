// Stand-in for Expo's application lifecycle dispatcher, written for this project: not Expo's code. No Expo
// module listens here.
package a3

import android.app.Application
import android.content.res.Configuration

object a_2 {
  fun b(application: Application) {}

  fun c(application: Application, newConfig: Configuration) {}
}
