/*
 * Declares callbacks for a download being cancelled, paused with an optional reason, or completed.
 */
package app.download.listener

interface DownloadLifecycle {
    fun onCancel()
    fun onPause(reason: String?)
    fun onComplete()
}
