/*
 * Builds the object returned by b() once, on its first call, from h_2(application).a() plus
 * FenrivanDownloadPackage. onCreate passes the d_2 constant named by the uppercased text stable,
 * falling back to STABLE, then calls K_2.a and a_2.b; configuration changes are forwarded to
 * a_2.c.
 */
package com.fenrivan.mobile

import a3.a_2
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.K_2
import com.facebook.react.u_2
import com.facebook.react.x_2
import java.util.Locale
import u1.d_2

class MainApplication : Application(), u_2 {

  private val reactHostLazy: Lazy<x_2> = lazy {
    createReactHost(this)
  }

  override fun b(): x_2 = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    com.facebook.react.defaults.a_2.e(
      try {
        d_2.valueOf("stable".uppercase(Locale.ROOT))
      } catch (e: IllegalArgumentException) {
        d_2.STABLE
      },
    )
    K_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }

  private companion object {
    private fun createReactHost(application: MainApplication): x_2 {
      val context = application.applicationContext
      val packages = com.facebook.react.h_2(application).a()
      // Appended to the end of the list built from h_2(application).a().
      packages.add(FenrivanDownloadPackage())
      return a3.h_2.b(context, packages)
    }
  }
}
