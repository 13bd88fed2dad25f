/*
 * Helpers for downloads: hashing a local file with SHA-256, checking whether a host answers a
 * ping, and asking the server for a URL's checksum. fetchChecksum sends a GET request with the
 * checksum=true query and auth headers. It decrypts a JSON reply with AesEncryptor and builds a
 * ChecksumResult from it. A request failure, an unexpected reply or the 10-second limit all give a
 * result that holds the requested url and a null checksum.
 */
package download.helpers

import android.util.Log
import i.f.b.http.HttpConnector
import app.log.AppLogger
import app.util.AesEncryptor
import app.util.DeviceUtil
import app.util.PreferenceStore
import app.util.ServerUrls
import com.velvivel.mdm.VelvivelApplication
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object DownloadUtil {
    /**
     * Reads the file in 8 KiB chunks into the digest. The hex has two lowercase characters per
     * byte, so the result is always 64 characters long. Throws FileNotFoundException if the file
     * cannot be opened.
     */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        val fis = FileInputStream(file)
        val value = fis.use {
            val buffer = ByteArray(8192)
            // generateSequence ends at the first null, which here is when read returns -1 at end
            // of stream.
            generateSequence {
                fis.read(buffer).takeIf { it != -1 }
            }.forEach { bytesRead -> md.update(buffer, 0, bytesRead) }
            // The "%02x" format zero-pads, so byte 0x0a becomes "0a" and not "a".
            md.digest().joinToString("") { "%02x".format(it) }
        }

        AppLogger.debug("DownloadUtil", "Checksum for the File: $value")
        fis.close()
        return value
    }

    @JvmStatic
    fun isGoogleReachable(): Boolean {
        // the host pinged is a setting ("reachabilityHost"), google.com unless set
        val host = PreferenceStore.getInstance().getString("reachabilityHost", "google.com")
        // Runs the system ping once; waitFor blocks the calling thread until the process exits.
        // Only exit code 0 counts as reachable.
        val process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", host))
        val returnVal = process.waitFor()
        return returnVal == 0
    }


    /**
     * The request is built from the given URL plus the checksum=true query, and carries the API
     * key, udid and agent-info headers.
     */
    suspend fun fetchChecksum(url: String): ChecksumResult {
        val httpConnector = HttpConnector()
        // The 10-second limit covers the whole block; on expiry the catch below returns a
        // null-checksum result for the original url.
        return try { withTimeout(10000) {
            // This default (requested url, null checksum, isXapk false) is returned unless a valid
            // reply replaces it.
            var result = ChecksumResult(url, null)
            var success = false
            try {
                httpConnector.initClient()
                Log.d("HttpConnector", "requestChecksum: url: $url")
                val baseUrl = url.toHttpUrl()
                val urlBuilder = baseUrl.newBuilder()
                urlBuilder.addQueryParameter("checksum", "true")
                val finalUrl = urlBuilder.build()
                val apiKey = DeviceUtil.getApiKey(VelvivelApplication.getContext())
                val udid = DeviceUtil.getUdid(VelvivelApplication.getContext())
                val request: Request = Request.Builder()
                        .url(finalUrl)
                        .addHeader("Authorization", "Bearer $apiKey")
                        .addHeader("udid", udid)
                        .addHeader("agent-info", ServerUrls.getAppInfo())
                        .method("GET", null)
                        .build()
                val call = httpConnector.client.newCall(request)
                call.timeout().timeout(10000, TimeUnit.MILLISECONDS)
                httpConnector.responseStream = call.execute()
                // Set only after execute returns; any exception before it leaves success false, so
                // the response is neither parsed nor closed.
                success = true
            } catch (e: IOException) {
                Log.e("HttpConnector", "requestChecksum: ", e)
            } catch (e: NullPointerException) {
                Log.e("HttpConnector", "requestChecksum: ", e)
            } catch (e: Exception) {
                Log.e("HttpConnector", "requestChecksum: ", e)
            }
            if (success) {
                try {
                val contentType = httpConnector.responseStream.header("Content-Type")
                // Must equal "application/json" exactly; a header such as "application/json;
                // charset=utf-8" does not match, and the result stays the default.
                if (contentType == "application/json") {
                    Log.d("DownloadUtil", "requestChecksumOnURL: parse checksum")
                    val aesEncryptor: AesEncryptor = AesEncryptor(
                            AesEncryptor.getApiKey(), DeviceUtil.getCloudHost(), 1
                    )

                    val body = httpConnector.responseStream.body
                    val bodyString = body?.string()
                    if (bodyString != null) {
                        val json = aesEncryptor.decrypt(bodyString)
                        Log.d("DownloadUtil", "requestChecksumOnURL: $json")
                        try {
                            val packageObj = JSONObject(json!!)
                            // The url returned by the server replaces the requested url. A missing
                            // checksum stays null and a missing isXapk stays false.
                            if (packageObj.has("url")) {
                                result = ChecksumResult(
                                        packageObj.getString("url"),
                                        DeviceUtil.getJsonNonNullString(packageObj, "checksum", null),
                                        DeviceUtil.getJsonBoolean(packageObj, "isXapk", false)
                                )
                            }
                        } catch (e: Exception) {
                            AppLogger.error("DownloadUtil", "requestChecksumOnURL: ", e)
                        }
                    }
                }
                } catch (e: Exception) {
                    AppLogger.error("DownloadUtil", "requestChecksumOnURL: ", e)
                } finally {
                // Runs whenever a response was obtained, even when parsing throws, so the response
                // is always closed.
                httpConnector.responseStream.close()
                }
            }
            result
        } } catch (e: TimeoutCancellationException) {
            Log.e("HttpConnector", "requestChecksum: ", e)
            ChecksumResult(url, null)
        }
    }

    /**
     * Value-style result. equals and hashCode both use url, checksum and isXapk, so they stay
     * consistent; toString leaves out isXapk.
     */
    class ChecksumResult(
            // A common result class for fetching checksum
            val url: String,
            val checksum: String?,
            val isXapk: Boolean = false
    ) {
        override fun toString(): String {
            return "\nurl: " + url + "\nchecksum: " + checksum
        }

        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }
            if (obj !is ChecksumResult) {
                return false
            }
            val other = obj
            if (this.url != other.url) {
                return false
            }
            if (this.checksum != other.checksum) {
                return false
            }
            return this.isXapk == other.isXapk
        }

        override fun hashCode(): Int {
            var result = url.hashCode()
            // A null checksum adds 0, so two results with null checksums and equal url and isXapk
            // hash the same.
            result = 31 * result + (if (checksum != null) checksum.hashCode() else 0)
            result = 31 * result + (if (isXapk) 1 else 0)
            return result
        }
    }
}
