package Y2

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.fenrivan.mobile.FenrivanDownloadModule

/** The app's own package of native modules. */
class f_2 : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(FenrivanDownloadModule(reactContext))
}
