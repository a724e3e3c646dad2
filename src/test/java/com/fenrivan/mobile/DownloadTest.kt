/*
 * Robolectric tests that drive FenrivanDownloadModule.downloadUrl from end to end. Each test
 * starts MainActivity and takes the module from the host. It then downloads from a local
 * HttpServer and checks two things: the request that the shadow DownloadManager received, and the
 * requests the server logged in seen. The helpers in Launch.kt wait on the promise and look up the
 * enqueued request. JUnit builds a new instance for each test, so each test gets its own server
 * and an empty log, and stopServer closes that server afterwards.
 */
package com.fenrivan.mobile

import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest
import org.robolectric.shadows.ShadowToast

/**
 * Downloads through the module as the started app's host makes it, from a server on 127.0.0.1 that
 * answers each request by its query: status (head= for HEAD only), type, cd (Content-Disposition),
 * to (Location), and hops (that many redirects before the answer).
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  /**
   * Each request is logged as "METHOD host range=<Range> cookie=<Cookie>". The port is cut off the
   * Host header and a missing header shows as null. The handler appends from the server's thread
   * under the lock.
   */
  private val seen = mutableListOf<String>()
  /**
   * Port 0 lets the system pick a free port, and backlog 0 takes the default. The server starts
   * when the test instance is built, and stop(0) in stopServer closes it at once.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
      val head = exchange.requestMethod == "HEAD"
      synchronized(seen) {
        seen += "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host").substringBefore(":")} " +
          "range=${exchange.requestHeaders.getFirst("Range")} cookie=${exchange.requestHeaders.getFirst("Cookie")}"
      }
      val hops = query["hops"]?.toInt() ?: 0
      query["type"]?.let { exchange.responseHeaders.add("Content-Type", it) }
      query["cd"]?.let { exchange.responseHeaders.add("Content-Disposition", it) }
      // Redirects are relative and keep only hops: /f.zip?hops=2 goes to /f.zip?hops=1, then to
      // /f.zip?hops=0, which answers normally. Every other query key, including to=, is lost after
      // the first hop.
      val location = if (hops > 0) "${exchange.requestURI.path}?hops=${hops - 1}" else query["to"]
      location?.let { exchange.responseHeaders.add("Location", it) }
      // Any Location forces 302. Otherwise HEAD reads head= and GET reads status=, each giving 200
      // when absent, so head=405&status=206 fails the HEAD and answers the GET with 206.
      val status = if (location != null) 302 else query[if (head) "head" else "status"]?.toInt() ?: 200
      // Length -1 sends no body, for GET as well as HEAD.
      exchange.sendResponseHeaders(status, -1)
      exchange.close()
    }
    start()
  }
  private lateinit var module: FenrivanDownloadModule
  private val base get() = "http://127.0.0.1:${server.address.port}"

  @Before
  fun startApp() {
    // setup() takes the activity through create, start and resume, which leaves the host ready to
    // be asked for its module. The cast throws if the name gives nothing or another class.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    module = (activity.application as MainApplication).b().getNativeModule("FenrivanDownload") as FenrivanDownloadModule
  }

  @After
  fun stopServer() = server.stop(0)

  /**
   * The defaults give every call a user agent and a referrer. The shared download takes userAgent
   * before fileName, so the arguments are reordered here.
   */
  private fun download(
    url: String,
    suggestedFileName: String? = null,
    userAgent: String? = "Agent/1",
    referrer: String? = "https://app.example/page",
  ) = download(module, url, userAgent, suggestedFileName, referrer)

  /**
   * Throws if the call was rejected, since enqueuedRequest parses an id out of the outcome.
   */
  private fun downloadedRequest(url: String, suggestedFileName: String? = null) = enqueuedRequest(download(url, suggestedFileName))

  /**
   * A header name that appears twice keeps its last value.
   */
  private fun headers(request: ShadowRequest) = request.requestHeaders.associate { it.first to it.second }

  @Test
  fun downloadResolvesWithTheRequestHandedToDownloadManager() {
    val url = "$base/get?type=application/pdf&cd=attachment;%20filename=%22report.pdf%22"
    CookieManager.getInstance().setCookie(url, "session=abc")

    val outcome = download(url)
    val request = enqueuedRequest(outcome)

    assertTrue(outcome, outcome.startsWith("resolved "))
    assertEquals("report.pdf", request.title)
    assertEquals("Downloading report.pdf", request.description)
    assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
    assertEquals("application/pdf", request.mimeType)
    assertEquals(
      mapOf("User-Agent" to "Agent/1", "Referer" to "https://app.example/page", "Accept" to "*/*", "Cookie" to "session=abc"),
      headers(request),
    )
    assertEquals("Salvando em Downloads", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun afterInvalidateDownloadsAreUnavailable() {
    // Calling invalidate() first is expected to make the module reject the download rather than
    // enqueue it.
    module.invalidate()

    assertTrue(download("$base/a.zip").startsWith("rejected download_unavailable:"))
  }

  @Test
  fun aLinkThatIsNotHttpRejectsWithDownloadFailed() {
    assertTrue(download("ftp://127.0.0.1/a.zip").startsWith("rejected download_failed:"))
  }

  @Test
  fun redirectsAreFollowedUpToFiveHopsOverHttpElseTheOriginalLinkIsKept() {
    // hops=5 needs five redirects, which are followed to the final link. hops=6 needs a sixth, so
    // the original link is enqueued as given, and so is a link whose redirect leads off http.
    assertEquals("$base/f.zip?hops=0", downloadedRequest("$base/f.zip?hops=5").uri.toString())
    assertEquals("$base/f.zip?hops=6", downloadedRequest("$base/f.zip?hops=6").uri.toString())
    val toFtp = "$base/f.zip?to=ftp://127.0.0.1/g.zip"
    assertEquals(toFtp, downloadedRequest(toFtp).uri.toString())
  }

  @Test
  fun headThatFailsOrSaysTooLittleFallsBackToAOneByteGet() {
    // The HEAD gets 405, so the name comes from a GET limited to the first byte. No cookie was set
    // in this test.
    assertEquals("g.pdf", downloadedRequest("$base/get?head=405&status=206&cd=attachment;%20filename=%22g.pdf%22").title)
    assertTrue(seen.toString(), seen.contains("GET 127.0.0.1 range=bytes=0-0 cookie=null"))
    // Cleared so that the next assertion sees only the second call's requests.
    seen.clear()
    // Here the HEAD succeeds with 200 but gives only a generic type and no name, so a GET is still
    // expected to follow.
    downloadedRequest("$base/get?type=application/octet-stream&status=206")
    assertEquals(listOf("HEAD", "GET"), seen.map { it.substringBefore(" ") })
  }

  @Test
  fun fileNamePrecedenceAndSafety() {
    // The path ends in get and the type is generic, so this link offers no name of its own.
    val generic = "$base/dl/get?type=application/octet-stream"
    // Each case pairs a link and suggestion with the expected title. filename* beats filename and
    // is decoded: the server turns %2520 into %20, and the module turns that into a space. A path
    // name with an extension beats the suggestion, and the suggestion fills in when the link has
    // nothing. A disposition name without an extension loses to the path's name. A bare suggestion
    // takes its extension from the MIME type. Path parts are dropped, and : and ? become _.
    mapOf(
      ("$base/get?cd=attachment;%20filename=%22plain.txt%22;%20filename*=UTF-8''fancy%2520name.pdf" to null) to "fancy name.pdf",
      ("$base/files/data.csv?type=text/csv" to "mine.txt") to "data.csv",
      (generic to "mine.txt") to "mine.txt",
      ("$base/dl/file.dat?type=application/octet-stream&cd=attachment;%20filename=%22blob%22" to null) to "file.dat",
      ("$base/dl/get?type=application/x-zip" to "setup") to "setup.zip",
      (generic to "../we:ird?.pdf") to "we_ird_.pdf",
    ).forEach { (call, name) -> assertEquals(call.toString(), name, downloadedRequest(call.first, call.second).title) }
  }

  @Test
  fun originalCookiesStayOnTheirHostAndHeaderValuesWithLineBreaksAreDropped() {
    // The same server, reached as localhost, which counts as a different host from 127.0.0.1.
    val other = "http://localhost:${server.address.port}/b.zip"
    val url = "$base/a.zip?to=$other"
    CookieManager.getInstance().setCookie(url, "session=abc")

    // Both values carry line breaks, and both headers are expected to be left out entirely rather
    // than cleaned.
    val request = enqueuedRequest(download(url, userAgent = "Agent/1\r\nX-Evil: 1", referrer = "https://app.example/\nX: 1"))

    assertEquals(other, request.uri.toString())
    assertEquals(mapOf("Accept" to "*/*"), headers(request))
    // The module sent only a HEAD to the redirect target, and without the cookie.
    assertEquals(listOf("HEAD localhost range=null cookie=null"), seen.filter { " localhost " in it })
  }
}
