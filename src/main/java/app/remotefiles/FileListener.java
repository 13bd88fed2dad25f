package app.remotefiles;

/**
 * Receives the progress of a copy or move of the remote file manager.
 */
public interface FileListener {
    /**
     * @param percent  progress of the whole operation, 0 to 100
     * @param title    what is copied, "source to destination"
     * @param progress copied size of total size, for example "1.50 MB of 3.00 MB"
     */
    void updateProgress(int percent, String title, String progress);
}
