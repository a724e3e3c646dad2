/*
 * A command-line run packaged as a JUnit test. It reads the link, plus an optional cookie,
 * userAgent, fileName and referrer, from system properties. It then starts MainActivity, downloads
 * through the module and prints what DownloadManager received, before trying Back and a second
 * download after invalidate(). The file also holds two helpers that DownloadTest shares. download
 * turns the promise into a "resolved <id>" or "rejected <code>: <message>" string, and
 * enqueuedRequest looks that id up in the shadow DownloadManager.
 */
package com.fenrivan.mobile

import android.app.DownloadManager
import android.content.Context
import android.webkit.CookieManager
import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The start command: launches the app as Android does and plays the host's part, as the app's
 * JavaScript does. Run as `mvn -q test -Dtest=Launch -Durl=...` (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

  @Test
  fun run() {
    // Fails at once when -Durl is missing.
    val url = System.getProperty("url") ?: error("Give the link to download: -Durl=...")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).b()
    println("activity started: ${activity.javaClass.name}; host started for '${host.mainComponentName}' with modules ${host.moduleNames}")
    // Optional: a cookie is set for the link before the download, as DownloadTest does.
    System.getProperty("cookie")?.let { CookieManager.getInstance().setCookie(url, it) }

    val module = host.getNativeModule("FenrivanDownload") as FenrivanDownloadModule
    // Missing properties become null arguments.
    val args = listOf("userAgent", "fileName", "referrer").map(System::getProperty)
    val outcome = download(module, url, args[0], args[1], args[2])
    println(outcome)
    // Only a resolved outcome carries an id to look the request up by.
    if (outcome.startsWith("resolved")) {
      val request = enqueuedRequest(outcome)
      println("request: uri ${request.uri}, title '${request.title}', description '${request.description}'")
      println("destination ${request.destination}, MIME type ${request.mimeType}, headers ${request.requestHeaders}")
      println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    activity.onBackPressed()
    println("after Back: finishing ${activity.isFinishing}, task moved to back ${shadowOf(activity).isTaskMovedToBack}")

    // The second download shows how the module answers once it has been invalidated.
    module.invalidate()
    println("after invalidate(): ${download(module, url, args[0], args[1], args[2])}")
  }
}

/** Calls downloadUrl as JavaScript does and runs the main looper until the promise settles. */
fun download(module: FenrivanDownloadModule, url: String, userAgent: String?, fileName: String?, referrer: String?): String {
  var outcome: String? = null
  // The promise records its outcome as a string, which the loop below waits for.
  module.downloadUrl(url, userAgent, fileName, referrer, object : Promise {
    override fun resolve(value: Any?) {
      // The id is expected as a Double and cut to a Long, so 42.0 gives "resolved 42". Any other
      // type throws ClassCastException.
      outcome = "resolved ${(value as Double).toLong()}"
    }

    // Hands off to the three-argument form with the throwable's message, or null when there is no
    // throwable.
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      outcome = "rejected $code: $message"
    }
  })
  // Runs whatever has been posted to the main looper, such as runOnUiQueueThread work. It sleeps 5
  // ms between rounds so that work on other threads, like the local server, can move on.
  while (outcome == null) {
    ShadowLooper.idleMainLooper()
    Thread.sleep(5)
  }
  return outcome
}

/** The request that DownloadManager was handed for a resolved download. */
fun enqueuedRequest(outcome: String): ShadowRequest {
  val downloadManager = RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  // The outcome "resolved 42" gives id 42, and the shadow DownloadManager returns the Request
  // enqueued under it. A rejected outcome fails toLong with NumberFormatException.
  return shadowOf(shadowOf(downloadManager).getRequest(outcome.removePrefix("resolved ").toLong()))
}
