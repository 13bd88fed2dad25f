/*
 * Stores download tasks as rows of a SQLite "Downloads" table and turns rows back into Downloader
 * objects. The database handle opens once, on first access of the object, and every method shares
 * it. insert writes a task, fromCursor rebuilds one from the current cursor row, and findExisting
 * uses fromCursor to look for an earlier matching download. resetDependents and deleteById change
 * rows by id; resetDependents releases tasks that were waiting on a given download.
 */
package download.helpers

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.database.DatabaseHelper
import app.download.Downloader
import app.download.model.DownloadFile
import app.download.model.DownloadProgress
import download.state.DownloadState
import app.log.AppLogger
import com.velvivel.mdm.VelvivelApplication
import org.json.JSONException
import org.json.JSONObject
import java.time.LocalDateTime

object DownloadDatabase {
    /**
     * Set in the init block, so it is ready before any method runs; every query and update below
     * goes through this one writable handle.
     */
    lateinit var database: SQLiteDatabase

    init {
        val context = VelvivelApplication.getContext()
        database = DatabaseHelper(context).writableDatabase
    }

    /**
     * Every row whose dependingId equals id goes back to Pending and loses its link; if no row
     * matches, nothing changes.
     */
    fun resetDependents(id: String) {
        val cv = ContentValues()
        cv.put("status", DownloadState.Pending.name)
        cv.putNull("dependingId")
        database.update("Downloads", cv, "dependingId" + "=?", arrayOf(id))
    }

    /**
     * The match key is the checksum when the task has one, else the URL, and Failed or Cancelled
     * rows never match. The first query also needs the same downloadPath and returns its first
     * row. Only if that finds nothing does the second query drop the path condition. Returns null
     * when both queries find nothing.
     */
    fun findExisting(task: Downloader): Downloader? {
        // Same file at the same download path first
        var selection: String = if (task.hasChecksum()) "checksum=? " else "url=?"
        selection = ("$selection AND downloadPath=? AND " +
                "status"
                + " NOT IN (?,?)")
        // The order must follow the placeholders: key, path, then the two excluded state names.
        val selectionArgs = arrayOf(
                if (task.hasChecksum()) task.checksum
                else task.url, task.path,
                DownloadState.Failed.name, DownloadState.Cancelled.name
        )
        var cursor: Cursor? = database.query("Downloads", null, selection,
                selectionArgs, null, null, null)
        var result: Downloader? = null
        if (cursor != null && cursor.moveToFirst()) {
            result = fromCursor(cursor)
        }
        // Closed here because the variable is reused for the second query.
        cursor?.close()
        if (result != null) {
            return result
        }
        val selection2: String = if (task.hasChecksum())
            "checksum"
        else
            "url"
        val selection1 = "$selection2=?" + " AND " + "status" +
                " NOT IN (?,?)"
        val selectionArgs1 = arrayOf(
                if (task.hasChecksum()) task.checksum
                else task.url, DownloadState.Failed.name, DownloadState.Cancelled.name
        )
        cursor = database.query("Downloads", null, selection1,
                selectionArgs1, null, null, null)
        // Example: with rows Pending, Complete, Downloading, the loop stops at Complete; with rows
        // Pending, Downloading, no row is complete and the last row read (Downloading) is
        // returned.
        if (cursor != null && cursor.moveToFirst()) {
            // Prefer a completed download, else fall back to the last row read
            var current: Downloader? = null
            do {
                current = fromCursor(cursor)
                if (current.status.isComplete) {
                    result = current
                    break
                }
            } while (cursor.moveToNext())
            if (result == null) {
                result = current
            }
        }
        cursor?.close()
        return result
    }

    fun deleteById(id: String) {
        database.delete(
                "Downloads",
                "id" + "=?", arrayOf(id)
        )
    }

    /**
     * Reads only the row the cursor currently points at, so the caller must have moved the cursor
     * first. Rows written by insert give back the same id, url, path, status, checksum,
     * dependingId and invokedFrom.
     */
    fun fromCursor(cursor: Cursor): Downloader {
        val completedDate = cursor.getString(
                cursor.getColumnIndex("completedDate")
        )
        val fileId = cursor.getString(cursor.getColumnIndex("id"))
        val url = cursor.getString(cursor.getColumnIndex("url"))
        val downloadPath = cursor.getString(
                cursor.getColumnIndex("downloadPath")
        )
        var downloadFile: DownloadFile? = null
        val fileDetails = cursor.getString(
                cursor.getColumnIndex("fileDetails")
        )
        // Only the keys name, size and displayName are read, and a missing key leaves that field
        // at its default. Malformed JSON is logged and falls through to the id-only DownloadFile
        // below.
        if (fileDetails != null) {
            val parsed = DownloadFile()
            try {
                val json = JSONObject(fileDetails)
                if (json.has("name")) {
                    parsed.name = json.getString("name")
                }
                if (json.has("size")) {
                    parsed.size = DownloadProgress.FileSize(json.getLong("size"))
                }
                if (json.has("displayName")) {
                    parsed.displayName = json.getString("displayName")
                }
                downloadFile = parsed
            } catch (e: JSONException) {
                AppLogger.error("DownloadFile", "fromJSONString: ", e)
            }
        }
        if (downloadFile == null) {
            downloadFile = DownloadFile(fileId)
        }
        val statusStr = cursor.getString(cursor.getColumnIndex("status"))
        // The stored text must be an exact DownloadState name, as insert and resetDependents write
        // it; for any other text valueOf throws IllegalArgumentException.
        val status = DownloadState.valueOf(statusStr)
        // A null or empty completedDate gives null; any other value must be text that
        // LocalDateTime.parse accepts, such as 2020-01-31T10:15:30.
        val completed = if (completedDate != null && !completedDate.isEmpty()) {
            LocalDateTime.parse(completedDate)
        } else {
            null
        }
        val failureCause = cursor.getString(
                cursor.getColumnIndex("failureCause")
        )
        val checksum = cursor.getString(cursor.getColumnIndex("checksum"))
        val dependingId = cursor.getString(
                cursor.getColumnIndex("dependingId")
        )
        val invokedFrom = cursor.getInt(cursor.getColumnIndex("invokedFrom"))
        return Downloader(
                fileId, url, downloadPath, downloadFile, status, completed,
                failureCause, checksum, dependingId, invokedFrom
        )
    }

    /**
     * completedDate and failureCause are not written here. insertOrThrow throws when the insert
     * fails instead of returning -1.
     */
    fun insert(downloader: Downloader) {
        val values = ContentValues()
        values.put("id", downloader.id)
        values.put("url", downloader.url)
        values.put("downloadPath", downloader.path)
        // Stored as text; fromCursor later parses this text as JSON with name, size and
        // displayName keys.
        values.put(
                "fileDetails",
                downloader.fileDetails.toString()
        )
        values.put("status", downloader.status.name)
        // A null checksum is left out, so the column keeps its default value.
        if (downloader.checksum != null) {
            values.put("checksum", downloader.checksum)
        }
        values.put("dependingId", downloader.dependingId)
        values.put("invokedFrom", downloader.invokedFrom)
        database.insertOrThrow("Downloads", null, values)
    }
}
