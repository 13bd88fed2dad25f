package app.ui.handlers;

/**
 * One row of the permissions list: the title and description string ids and whether the access
 * is currently granted.
 */
public class PermissionItem {

    public int title;
    public int content;
    public boolean granted;

    public PermissionItem(int title, int content, boolean granted) {
        this.title = title;
        this.content = content;
        this.granted = granted;
    }
}
