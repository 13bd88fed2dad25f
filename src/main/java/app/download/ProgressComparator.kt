/*
 * Orders downloaders from most to least complete, comparing remaining percentage in ascending
 * order.
 */
package app.download

internal class ProgressComparator : Comparator<Downloader> {
    override fun compare(d1: Downloader, d2: Downloader): Int {
        return (100f - d1.getProgress()).compareTo(100f - d2.getProgress())
    }
}
