package app.remotefiles;

import android.os.Environment;

import java.io.File;

/**
 * One file or folder as the remote file manager reports it.
 */
public class FileItem {

    public String name;
    /** Absolute path. */
    public String path;
    /** Path below the external storage root, as shown to the user; the absolute path elsewhere. */
    public String infoPath;
    /** Last modification time in milliseconds since the epoch. */
    public long lastModified;
    /** "n items" for a folder, the formatted size for a file. */
    public String info;
    /** Lower-case extension without the dot; empty for folders and names without one. */
    public String extension;
    public boolean isFolder;

    public FileItem(String path) {
        File file = new File(path);
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.lastModified = file.lastModified();
        this.isFolder = file.isDirectory();

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.infoPath = this.path.startsWith(root) ? this.path.substring(root.length()) : this.path;
        if (this.infoPath.isEmpty()) {
            this.infoPath = "/";
        }

        if (isFolder) {
            String[] children = file.list();
            int count = children == null ? 0 : children.length;
            this.info = count + (count == 1 ? " item" : " items");
            this.extension = "";
        } else {
            this.info = new FileUtil().formatSize(file.length());
            int dot = name.lastIndexOf('.');
            this.extension = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
        }
    }
}
