/*
 * States of a download; their names are stored as text in the database status column.
 */
package download.state

enum class DownloadState {
    Pending,
    Partial,
    Downloading,
    WaitingForNetwork,
    Complete,
    Cancelled,
    WaitingForAnotherDownload,
    Verifying,
    CopyExisting,
    Failed;

    val isComplete: Boolean
        @JvmName("isComplete")
        get() = this == Complete
}
