/*
 * Downloads an HTTP or HTTPS link for the JavaScript side through Android's DownloadManager and
 * saves it to the public Downloads folder. downloadUrl hands the work to one background thread.
 * That thread checks the URL and probes the server with HEAD, or with a one-byte GET, following
 * redirects by hand to learn the final URL, Content-Disposition and MIME type. It then builds a
 * cleaned file name, adds user agent, referrer and cookie headers, and enqueues the request. The
 * promise is settled on the UI queue thread, and once invalidate shuts the executor down, new
 * calls are rejected at once.
 */
package com.fenrivan.mobile

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class FenrivanDownloadModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * One daemon thread runs every probe and enqueue in order, keeping network I/O off the calling
   * thread without keeping the process alive.
   */
  private val downloadExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "fenrivan-download-metadata").apply { isDaemon = true }
  }

  override fun getName(): String = "FenrivanDownload"

  @ReactMethod
  fun downloadUrl(
    url: String,
    userAgent: String?,
    suggestedFileName: String?,
    referrer: String?,
    promise: Promise,
  ) {
    try {
      // execute throws RejectedExecutionException after invalidate has called shutdownNow; the
      // outer catch turns that into a download_unavailable rejection.
      downloadExecutor.execute {
      try {
        validateDownloadUrl(url)

        // Cookies are read once for the original URL; probes and the final request reuse them only
        // for the same host, as cookieForUrl decides.
        val cookies = CookieManager.getInstance().getCookie(url)
        // Any probe failure falls back to the original URL with no metadata, so the download still
        // goes ahead.
        val metadata = runCatching {
          resolveDownloadMetadata(url, userAgent, cookies, referrer)
        }.getOrElse { DownloadMetadata(url = url) }
        val downloadUrl = metadata.url
        val fileName = buildFileName(
          downloadUrl,
          metadata.contentDisposition,
          metadata.mimeType,
          suggestedFileName,
        )
        // Any exception from here through enqueue reaches the catch below and rejects with
        // download_failed.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
          .setTitle(fileName)
          .setDescription("Downloading $fileName")
          .setAllowedOverMetered(true)
          .setAllowedOverRoaming(true)
          .setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
          )
          .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        // Null, blank and application/octet-stream types are not passed on, since they say nothing
        // about the file.
        metadata.mimeType
          ?.takeUnless { isGenericMimeType(it) }
          ?.let(request::setMimeType)
        userAgent?.safeHeaderValue()?.let { request.addRequestHeader("User-Agent", it) }
        // The referrer is sent only as an absolute http or https URL; safeHeaderValue drops values
        // holding CR or LF, so a value cannot add header lines.
        referrer
          ?.safeHeaderValue()
          ?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
          ?.let { request.addRequestHeader("Referer", it) }
        request.addRequestHeader("Accept", "*/*")
        // Uses the cookie store's cookies for the final URL, or else the original cookies when the
        // final host matches the original one.
        cookieForUrl(downloadUrl, url, cookies)?.let { request.addRequestHeader("Cookie", it) }

        val downloadManager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)
        reactContext.runOnUiQueueThread {
          Toast.makeText(reactContext, "Salvando em Downloads", Toast.LENGTH_LONG).show()
          // The download id is sent as a Double because bridge numbers are doubles.
          promise.resolve(downloadId.toDouble())
        }
      } catch (exception: Exception) {
        reactContext.runOnUiQueueThread {
          promise.reject("download_failed", exception)
        }
      }
      }
    } catch (exception: RejectedExecutionException) {
      promise.reject("download_unavailable", "Download service is shutting down.", exception)
    }
  }

  override fun invalidate() {
    // shutdownNow interrupts a running probe and makes later execute calls throw.
    downloadExecutor.shutdownNow()
    super.invalidate()
  }

  /**
   * Probe result; a null statusCode marks the fallback built without any response.
   */
  private data class DownloadMetadata(
    val url: String,
    val statusCode: Int? = null,
    val contentDisposition: String? = null,
    val mimeType: String? = null,
  )

  /**
   * HEAD is kept only if it returns 2xx and carries a naming hint: a Content-Disposition, a
   * specific MIME type, or a final URL with an extension. For example, HEAD 200 with
   * application/octet-stream for example.com/get?id=3 has none of these and falls through to GET.
   * GET is then preferred if it returns 2xx, then a 2xx HEAD, then the bare original URL.
   */
  private fun resolveDownloadMetadata(
    url: String,
    userAgent: String?,
    cookies: String?,
    referrer: String?,
  ): DownloadMetadata {
    val headMetadata = runCatching {
      probe(url, "HEAD", userAgent, cookies, referrer)
    }.getOrNull()

    if (
      headMetadata != null && isSuccessfulStatus(headMetadata.statusCode) &&
      (!headMetadata.contentDisposition.isNullOrBlank() ||
        !isGenericMimeType(headMetadata.mimeType) ||
        hasUsefulExtension(headMetadata.url))
    ) {
      return headMetadata
    }

    val getMetadata = runCatching {
      probe(url, "GET", userAgent, cookies, referrer)
    }.getOrNull()?.takeIf { isSuccessfulStatus(it.statusCode) }

    return getMetadata ?: headMetadata?.takeIf { isSuccessfulStatus(it.statusCode) }
      ?: DownloadMetadata(url = url)
  }

  private fun probe(
    startUrl: String,
    method: String,
    userAgent: String?,
    cookies: String?,
    referrer: String?,
  ): DownloadMetadata {
    var currentUrl = startUrl
    // Runs at most MAX_REDIRECTS + 1 = 6 requests; the index it counts the hops already taken.
    repeat(MAX_REDIRECTS + 1) {
      val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        instanceFollowRedirects = false
        connectTimeout = METADATA_TIMEOUT_MS
        readTimeout = METADATA_TIMEOUT_MS
        useCaches = true
        setRequestProperty("Accept", "*/*")
        userAgent?.safeHeaderValue()?.let { setRequestProperty("User-Agent", it) }
        referrer
          ?.safeHeaderValue()
          ?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
          ?.let { setRequestProperty("Referer", it) }
        cookieForUrl(currentUrl, startUrl, cookies)?.let { setRequestProperty("Cookie", it) }
        if (method == "GET") {
          // Asks for only the first byte so the GET probe does not fetch the body; a 206 reply
          // still passes the 200..299 check.
          setRequestProperty("Range", "bytes=0-0")
        }
      }

      try {
        val statusCode = connection.responseCode
        if (statusCode in REDIRECT_STATUS_CODES) {
          // A redirect without a Location returns its 3xx status, which the caller treats as
          // unsuccessful.
          val location = connection.getHeaderField("Location")?.trim().takeUnless { it.isNullOrBlank() }
            ?: return DownloadMetadata(url = currentUrl, statusCode = statusCode)
          // A redirect on the sixth request (it = 5) throws, so at most five redirects are
          // followed.
          if (it >= MAX_REDIRECTS) {
            throw IOException("Too many download redirects.")
          }
          currentUrl = URL(URL(currentUrl), location).toString()
          validateDownloadUrl(currentUrl)
        } else {
          return DownloadMetadata(
            url = currentUrl,
            statusCode = statusCode,
            contentDisposition = connection.getHeaderField("Content-Disposition"),
            mimeType = connection.contentType
              ?.substringBefore(";")
              ?.trim()
              ?.takeIf { it.isNotBlank() },
          )
        }
      } finally {
        // Runs on every hop, including the return and throw paths.
        connection.disconnect()
      }
    }

    // Reached only if the loop ends without returning; the last pass always returns or throws, so
    // this just gives the function a typed exit.
    throw IOException("Too many download redirects.")
  }

  /**
   * Picks the first usable name from these sources in order: a Content-Disposition name with an
   * extension, the name from URLUtil.guessFileName unless it ends in .bin, the suggested name with
   * an extension, then the last URL path segment with an extension. Failing those, it builds a
   * base name plus an extension from the MIME type.
   */
  private fun buildFileName(
    url: String,
    contentDisposition: String?,
    mimeType: String?,
    suggestedFileName: String?,
  ): String {
    val headerFileName = contentDisposition
      ?.let(::fileNameFromContentDisposition)
      ?.let(::sanitizeFileName)
      ?.takeIf(::hasUsefulExtension)
    val guessedFileName = sanitizeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType))
    val cleanSuggestedFileName = suggestedFileName
      ?.let(::sanitizeFileName)
      ?.takeIf(::hasUsefulExtension)
    // Query and fragment are cut before taking the last path segment, and the extension is checked
    // before sanitizing.
    val urlFileName = url
      .substringBefore("?")
      .substringBefore("#")
      .substringAfterLast("/")
      .takeIf(::hasUsefulExtension)
      ?.let(::sanitizeFileName)

    headerFileName?.let { return it }
    if (!guessedFileName.endsWith(".bin", ignoreCase = true) && hasUsefulExtension(guessedFileName)) {
      return guessedFileName
    }
    cleanSuggestedFileName?.let { return it }
    urlFileName?.let { return it }

    // For example, base report with MIME application/pdf gives report.pdf.
    val extension = preferredExtensionForMimeType(mimeType)
    val baseName = if (suggestedFileName != null) {
      sanitizeFileName(suggestedFileName)
        .removeBinExtension()
        .ifBlank { guessedFileName.removeBinExtension() }
    } else {
      guessedFileName.removeBinExtension()
    }
    return if (extension.isNullOrBlank()) {
      // With no extension known for the MIME type, the guessed name is returned unchanged, .bin
      // included.
      guessedFileName
    } else {
      "$baseName.$extension"
    }
  }

  /**
   * Keeps only the segment after the last slash or backslash, replaces reserved and control
   * characters with underscores, and strips outer spaces and dots. It caps the name at 180 code
   * points and never returns blank; for example, ../etc/pa:ss becomes pa_ss.
   */
  private fun sanitizeFileName(fileName: String): String {
    val cleanName = fileName
      .substringAfterLast("/")
      .substringAfterLast("\\")
      .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
      .trim()
      .trim('.')
      .truncateToCodePoints(MAX_FILE_NAME_LENGTH)

    return cleanName.ifBlank { "fenrivan-download-${System.currentTimeMillis()}" }
  }

  private fun String.removeBinExtension(): String {
    return replace(Regex("""\.bin$""", RegexOption.IGNORE_CASE), "")
  }

  private fun isSuccessfulStatus(statusCode: Int?): Boolean {
    return statusCode in 200..299
  }

  private fun isGenericMimeType(mimeType: String?): Boolean {
    return mimeType.isNullOrBlank() ||
      mimeType.equals("application/octet-stream", ignoreCase = true)
  }

  private fun fileNameFromContentDisposition(contentDisposition: String): String? {
    // filename* is preferred to filename; an optional UTF-8'' prefix is skipped.
    val encodedFileName = Regex(
      """filename\*\s*=\s*(?:UTF-8''|utf-8'')?([^;]+)""",
      RegexOption.IGNORE_CASE,
    ).find(contentDisposition)
      ?.groupValues
      ?.getOrNull(1)
      ?.trim()
      ?.trim('"')

    if (!encodedFileName.isNullOrBlank()) {
      return runCatching {
        // Plus is escaped to %2B first so URLDecoder keeps it instead of making a space;
        // UTF-8''na%C3%AFve+1.pdf decodes to naïve+1.pdf, and a decoding error keeps the raw text.
        URLDecoder.decode(encodedFileName.replace("+", "%2B"), Charsets.UTF_8.name())
      }.getOrDefault(encodedFileName)
    }

    // Plain filename= fallback; quotes are optional and the value stops at a semicolon or quote.
    return Regex("""filename\s*=\s*"?([^";]+)"?""", RegexOption.IGNORE_CASE)
      .find(contentDisposition)
      ?.groupValues
      ?.getOrNull(1)
      ?.trim()
      ?.takeIf { it.isNotBlank() }
  }

  private fun hasUsefulExtension(fileName: String): Boolean {
    // Requires a final dot with 1 to 12 letters or digits, optionally followed by a query or
    // fragment: a.tar.gz?x=1 matches, v1.2/file does not.
    return Regex("""\.[A-Za-z0-9]{1,12}(?:[?#].*)?$""").containsMatchIn(fileName)
  }

  /**
   * Parameters are dropped and the type is lowercased; the local table is checked first, then
   * MimeTypeMap, which may return null.
   */
  private fun preferredExtensionForMimeType(mimeType: String?): String? {
    val normalizedMimeType = mimeType
      ?.substringBefore(";")
      ?.trim()
      ?.lowercase(Locale.US)
      ?.takeIf { it.isNotBlank() }
      ?: return null

    mapOf(
      "application/gzip" to "gz",
      "application/pdf" to "pdf",
      "application/vnd.android.package-archive" to "apk",
      "application/vnd.apple.installer+xml" to "pkg",
      "application/x-7z-compressed" to "7z",
      "application/x-apple-diskimage" to "dmg",
      "application/x-bittorrent" to "torrent",
      "application/x-gzip" to "gz",
      "application/x-iso9660-image" to "iso",
      "application/x-rar-compressed" to "rar",
      "application/x-tar" to "tar",
      "application/x-xz" to "xz",
      "application/x-zip" to "zip",
      "application/x-zip-compressed" to "zip",
      "application/zip" to "zip",
      "image/gif" to "gif",
      "image/jpeg" to "jpg",
      "image/png" to "png",
      "image/webp" to "webp",
      "text/html" to "html",
      "text/plain" to "txt",
    )[normalizedMimeType]?.let { return it }

    return MimeTypeMap.getSingleton().getExtensionFromMimeType(normalizedMimeType)
  }

  private fun cookieForUrl(
    url: String,
    originalUrl: String,
    originalCookies: String?,
  ): String? {
    // The cookie store's cookies for the target URL win; the original cookies are reused only when
    // the target host equals the original host, so they do not follow a redirect to another host.
    return runCatching {
      CookieManager.getInstance().getCookie(url)
    }.getOrNull()?.safeHeaderValue()
      ?: originalCookies
        ?.safeHeaderValue()
        ?.takeIf { sameHost(url, originalUrl) }
  }

  private fun sameHost(firstUrl: String, secondUrl: String): Boolean {
    // Unparsable URLs count as different hosts.
    return runCatching {
      URL(firstUrl).host.equals(URL(secondUrl).host, ignoreCase = true)
    }.getOrDefault(false)
  }

  private fun validateDownloadUrl(url: String) {
    // Unparsable input throws from the URL constructor and a bad scheme or blank host fails the
    // require; downloadUrl rejects on either, and during a probe the failure sends
    // resolveDownloadMetadata to its fallback.
    val parsedUrl = URL(url)
    val protocol = parsedUrl.protocol.lowercase(Locale.US)
    require((protocol == "http" || protocol == "https") && !parsedUrl.host.isNullOrBlank()) {
      "Only HTTP and HTTPS links can be downloaded."
    }
  }

  private fun String?.safeHeaderValue(): String? {
    val value = this?.trim()
    // Returns null for null, blank, or any value with CR or LF.
    if (value.isNullOrEmpty() || value.contains('\r') || value.contains('\n')) return null
    return value
  }

  private fun String.truncateToCodePoints(maximumCodePoints: Int): String {
    if (codePointCount(0, length) <= maximumCodePoints) return this

    // offsetByCodePoints keeps the cut on a code point boundary, so a surrogate pair is never
    // split.
    val endIndex = offsetByCodePoints(0, maximumCodePoints)
    return substring(0, endIndex)
  }

  private companion object {
    /**
     * Applies separately to connect and to read on each probe request.
     */
    private const val METADATA_TIMEOUT_MS = 4000
    private const val MAX_REDIRECTS = 5
    private const val MAX_FILE_NAME_LENGTH = 180
    /**
     * Covers 301, 302, 303, 307 and 308; any other status ends the probe.
     */
    private val REDIRECT_STATUS_CODES = setOf(
      HttpURLConnection.HTTP_MOVED_PERM,
      HttpURLConnection.HTTP_MOVED_TEMP,
      HttpURLConnection.HTTP_SEE_OTHER,
      307,
      308,
    )
  }
}
