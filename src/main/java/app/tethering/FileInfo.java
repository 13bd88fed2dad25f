package app.tethering;

/**
 * Model class holding file path, type, index and lastModified date
 */
public class FileInfo {
    public String path, type;
    public int index;
    public long lastModified;

    /**
     * Fields are stored exactly as given, with no checks.
     */
    public FileInfo(String path, String type, int index, long lastModified) {
        this.path = path;
        this.type = type;
        this.index = index;
        this.lastModified = lastModified;
    }
}
