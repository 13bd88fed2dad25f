/*
 * Holds a download's file name, optional display name and size, and serialises them as a JSON
 * string through toString.
 */
package app.download.model

import app.log.AppLogger
import org.json.JSONException
import org.json.JSONObject

class DownloadFile {
    var name: String = "velvivelDefault_4387.hex"
    @JvmField
    var displayName: String? = null
    /**
     * A size of -1 marks it unknown; FileSize.hasValue reports false for it.
     */
    var size: DownloadProgress.FileSize = DownloadProgress.FileSize(-1L)

    constructor(name: String) {
        this.name = name
        size = DownloadProgress.FileSize(-1)
    }

    constructor()

    fun getDisplayName(): String? {
        // Falls back to name, which is non-null, so this never returns null.
        return if (displayName == null) name else displayName
    }

    fun setSize(size: Long) {
        this.size = DownloadProgress.FileSize(size)
    }

    override fun toString(): String {
        val jsonObj = JSONObject()
        try {
            jsonObj.put("name", name)
            jsonObj.put("size", size.bytes)
            // Because getDisplayName never returns null, displayName is always written, equal to
            // name when unset. On a JSONException the fields put so far are still returned.
            if (getDisplayName() != null) jsonObj.put("displayName", getDisplayName())
        } catch (e: JSONException) {
            AppLogger.error("DownloadFile", "toJSONString: ", e)
        }
        return jsonObj.toString()
    }
}
