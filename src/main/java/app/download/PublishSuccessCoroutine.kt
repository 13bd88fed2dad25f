/*
 * Runs the downloader's success callback when one is set.
 */
package app.download

private suspend fun Downloader.publishDownloadSuccess(){
    successCallback?.run()
}
