/*
 * Extends the progress listener with a cancel callback that carries a reason string.
 */
package app.download.listener

interface IdentifiedProgressListener : DownloadProgressListener {
    fun onCancel(reason: String)
}
