package app.agent.task;

/**
 * Holds a value, type and name. Only the five-argument constructor sets key.
 */
public class LayoutEntry {

    public String value, key, extra, name;
    public int type;

    public LayoutEntry(String value, int type, String key, String name, int group, int item, long id, int position) {
        this.value = value;
        this.type = type;
        this.name = name;
    }

    public LayoutEntry(String value, int type, String name, int group, String key) {
        this.value = value;
        this.type = type;
        this.name = name;
        this.key = key;
    }

    // Read as a file to download: value is the file name, type the file id, name the directory,
    // key the S3 url and extra the checksum.
    public String getFileName() {
        return value;
    }

    public int getFileId() {
        return type;
    }

    public String getFilePath() {
        return name;
    }

    public String getFileS3Url() {
        return key;
    }

    public String getChecksum() {
        return extra;
    }
}
