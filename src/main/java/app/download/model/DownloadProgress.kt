/*
 * Captures a download's byte counts and speed as FileSize values and derives a one-decimal
 * percentage and readable text from them. FileSize precomputes KB, MB and GB rounded to two
 * decimals, with -1 in each for a byte count that is not positive. Its format method picks the
 * largest unit above 1.
 */
package app.download.model

import kotlin.math.max
import kotlin.math.roundToInt

class DownloadProgress(downloadedBytes: Long, totalBytes: Long, speedBytes: Long) {

    val totalSize: FileSize
    val downloaded: FileSize
    val speed: FileSize

    init {
        this.totalSize = FileSize(totalBytes)
        this.downloaded = FileSize(downloadedBytes)
        this.speed = FileSize(speedBytes)
    }

    /**
     * Appends " %" to the float, e.g. "50.0 %"; with no known total it falls back to the
     * downloaded size.
     */
    val progressText: String
        get() = if (totalSize.hasValue()) percent.toString() + " %" else downloaded.format()

    /**
     * Rounds to one decimal: 1 of 3 bytes gives 33.33…, times 10 is 333.3, rounded to 333, so
     * 33.3. Values are clamped at 0 below but not above, so downloaded over total exceeds 100.
     */
    val percent: Float
        get() = if (totalSize.bytes > 0) {
            max(
                0f,
                ((downloaded.bytes.toDouble() / totalSize.bytes) * 100 * 10).roundToInt() / 10.0f
            )
        } else {
            0f
        }

    class FileSize(val bytes: Long) {
        val kilobytes: Float
        val megabytes: Float
        val gigabytes: Float

        init {
            if (bytes > 0) {
                // Each unit is derived from the already rounded unit below it, e.g. 1536 bytes
                // gives 1.5 KB and 0.0 MB.
                this.kilobytes = ((bytes.toFloat() / 1024) * 100).roundToInt().toFloat() / 100
                this.megabytes = ((this.kilobytes / 1024) * 100).roundToInt().toFloat() / 100
                this.gigabytes = ((this.megabytes / 1024) * 100).roundToInt().toFloat() / 100
            } else {
                this.kilobytes = -1f
                this.megabytes = -1f
                this.gigabytes = -1f
            }
        }

        fun format(): String {
            // Each test is strictly above 1, so exactly 1024 bytes has kilobytes 1.0 and prints
            // "1024 bytes".
            return when {
                gigabytes > 1 -> "$gigabytes GB"
                megabytes > 1 -> "$megabytes MB"
                kilobytes > 1 -> "$kilobytes KB"
                bytes > 0 -> "$bytes bytes"
                else -> "N/A"
            }
        }

        fun hasValue(): Boolean {
            // Since every unit is -1 when bytes is not positive, this is true exactly when bytes >
            // 0.
            return bytes > 0L || kilobytes > 0 || megabytes > 0 || gigabytes > 0
        }
    }
}
