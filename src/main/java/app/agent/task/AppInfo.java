package app.agent.task;

/**
 * The app in the foreground: its package and the class of its top activity. Either may be null
 * when it could not be found.
 */
public class AppInfo {
    public String packageName;
    public String className;

    public AppInfo(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }
}
