/*
 * Represents one launcher or kiosk entry (an app, web link, shortcut, folder, widget or built-in
 * item) and builds it from a JSON record whose type field selects which other fields and icon are
 * loaded. Folder records also read their member records from LauncherLayoutTable through the
 * shared LauncherUtil.dbHelper and turn them into child items with AppItemParser. Items sort by
 * kioskAppPosition, and equality and hashing depend on appId alone. createLaunchIntent turns an
 * item into a start intent whose flags depend on kiosk settings.
 */
package app.agent.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import androidx.appcompat.content.res.AppCompatResources;

import com.velvivel.hexnodemdm.R;

import app.database.DatabaseHelper;
import app.kiosk.util.KioskHelper;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.LauncherUtil;
import app.util.PreferenceStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppItem implements java.lang.Comparable {

    /**
     * Compared with the kiosk's launched app in createLaunchIntent to decide whether the task is
     * cleared.
     */
    public String identifier;
    public String appId; //a unique id used for grouping and database storage.
    public CharSequence name; //display name for appItem
    public CharSequence url; //url for web links
    public ComponentName componentName; //component name of the app.
    public String value;
    public List<AppItem> folderApps; //applist for folders
    public int type;// type of the item
    public Drawable icon; //icon as drawable.
    public boolean showIcon;
    public int position;//position inside the group.
    /**
     * Boxed and set to false by the JSON constructor; the no-arg and int constructors leave it
     * null.
     */
    public Boolean selected;
    public int category;
    public Boolean visible;
    public String groupName; //name of the group which is holding this app

    public int page = 0;
    public int gridPosition;

    public int landscapePage = 0;
    public int landscapeGridPosition;

    public int kioskAppPosition = 0;
    public String path;
    public int shortcutType = 0;
    public String openWith, iconId;
    public int count;
    public String description;
    public String checksum;
    /**
     * Volatile so a state change on one thread is seen by readers on others; while null,
     * isComplete and isDownloading both return false.
     */
    public volatile DownloadState downloadState;

    public boolean enabled;

    public AppItem() {
    }

    public AppItem(int value) {
        this.type = value;
    }

    public AppItem(Context context, JSONObject jobj, String groupName) {
        this.identifier = DeviceUtil.getJsonOptString(jobj, "identifier", "");
        this.appId = DeviceUtil.getJsonOptString(jobj, "appId", "-1");
        this.type = DeviceUtil.getJsonInt(jobj, "type", 1);
        this.category = DeviceUtil.getJsonInt(jobj, "category", 1);
        this.showIcon = DeviceUtil.getJsonBoolean(jobj, "showIcon", Boolean.TRUE);
        // Read with plain optInt and Integer.MIN_VALUE as the default, so a record without a
        // position is marked as unplaced rather than given position 0.
        this.position = jobj.optInt("position", Integer.MIN_VALUE);
        this.selected = false;
        this.visible = true;
        this.groupName = groupName;
        this.page = DeviceUtil.getJsonInt(jobj, "page", 0);
        this.landscapePage = DeviceUtil.getJsonInt(jobj, "landscapePage", 0);
        this.gridPosition = DeviceUtil.getJsonInt(jobj, "gridPosition", -1);
        this.landscapeGridPosition = DeviceUtil.getJsonInt(jobj, "landscapeGridPosition", -1);
        this.kioskAppPosition = DeviceUtil.getJsonInt(jobj, "kioskAppPosition", 0);

        // The type chooses the rest of the parsing: 2 reads a link with a name, url and icon, 4, 5
        // and 10 get fixed default names and bundled icons, 8 reads shortcut fields, and 9 loads a
        // folder; any other type keeps only the common fields set above.
        if (type == 2) {
            this.name = DeviceUtil.getJsonOptString(jobj, "name", "");
            this.url = DeviceUtil.getJsonOptString(jobj, "url", "");
            String iconStr = DeviceUtil.getJsonOptString(jobj, "image_file", "");
            // An empty image_file means no custom icon was sent, so the generic icon for this type
            // is used instead of decoding.
            if (iconStr.equals("")) {
                this.icon = context.getResources().getDrawable(KioskHelper.getFileTypeIcon(type, 0));
            } else {
                icon = KioskUtil.decodeAppIcon(iconStr);
            }

        } else if (type == 4) {
            this.name = DeviceUtil.getJsonOptString(jobj, "name", "Settings");
            this.icon = KioskUtil.getSettingsAppIcon(context);
            this.visible = true;
        } else if (type == 5) {
            this.name = DeviceUtil.getJsonOptString(jobj, "name", "Messages");
            this.icon = AppCompatResources.getDrawable(context, R.drawable.ic_message_logo);
            this.visible = true;
        } else if (type == 10) {
            this.name = DeviceUtil.getJsonOptString(jobj, "name", "App Catalog");
            this.icon = AppCompatResources.getDrawable(context, R.mipmap.ic_kiosk_catalog);
            this.visible = true;
        } else if (type == 8) {
            this.name = DeviceUtil.getJsonOptString(jobj, "name", "");
            this.path = DeviceUtil.getJsonOptString(jobj, "path", "");
            this.shortcutType = DeviceUtil.getJsonInt(jobj, "shortcut_type", 0);
            this.openWith = DeviceUtil.getJsonOptString(jobj, "open_with", "");
            this.iconId = DeviceUtil.getJsonOptString(jobj, "icon_id", "");
        } else if (type == 9) {
            this.name = DeviceUtil.getJsonOptString(jobj, "name", "New folder");
            // Called before LauncherUtil.dbHelper is read, which keeps the same call order as
            // other users of that field.
            LauncherUtil.getInstance();
            JSONArray folderArray = new JSONArray();
            AppItemParser parser = new AppItemParser(context);
            // The helper is shared through LauncherUtil and created here only if nothing has set
            // it yet.
            if (LauncherUtil.dbHelper == null) {
                LauncherUtil.dbHelper = new DatabaseHelper(context);
            }
            //get the array of apps stored for this folder
            try {
                // sqlEscapeString quotes appId, so the folder id is matched as a string literal in
                // the WHERE clause.
                Cursor cursor = LauncherUtil.dbHelper.rawSelect(
                        "SELECT appInfo FROM LauncherLayoutTable WHERE folderId = " + DatabaseUtils.sqlEscapeString(appId));
                // Each row holds one member's JSON, so a folder with no rows gives an empty array
                // and an empty folderApps list.
                if (cursor.moveToFirst()) {
                    do {
                        int columnIndex = cursor.getColumnIndex("appInfo");
                        folderArray.put(new JSONObject(cursor.getString(columnIndex)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                // A failure is logged, and parsing below still runs on any rows added before it.
                AppLogger.error("LauncherUtil", "getFolderAppList", e);
            }
            // The folder's own appId becomes the children's groupName, which ties each member to
            // its folder.
            folderApps = parser.parseAppItems(context, folderArray, appId);
        }
    }

    public Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Television devices list apps under the leanback launcher category, so the intent
        // category follows the device kind.
        if (DeviceUtil.isTelevision(context)) {
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(componentName);
        // The task is cleared when the clear-activity setting is on for every app, or when the
        // blocked-app flag is set and this item is the app recorded as launched.
        if (KioskUtil.isClearActivityApp(context) || (KioskUtil.isClearFlagForBlockedApps(context) && identifier.equals(KioskUtil.getLaunchedApp(context)))) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Writing false here makes the blocked-app clear act once: a later launch needs the
            // flag set again.
            if (KioskUtil.isClearFlagForBlockedApps(context) && identifier.equals(KioskUtil.getLaunchedApp(context))) {
                PreferenceStore p = new PreferenceStore(context.getApplicationContext());
                p.putBoolean("setClearFlagForBlockedApps", false);
            }
        }
        return intent;
    }


    @Override
    public int compareTo(Object anotherInstance) {
        // Sorts ascending by kioskAppPosition; for positions 2 and 5 Integer.compareTo gives a
        // negative result, so the item at 2 comes first.
        return this.getKioskAppPosition().compareTo(((AppItem) anotherInstance).getKioskAppPosition());
    }

    public Integer getKioskAppPosition() {
        return this.kioskAppPosition;
    }

    @Override
    public boolean equals(Object obj) {
        // Only appId is compared, so two items with different names or types but the same appId
        // count as equal; hashCode uses the same field to stay consistent.
        return (obj instanceof AppItem) && ((AppItem) obj).appId.equals(appId);
    }

    public boolean isComplete() {
        return this.downloadState == DownloadState.COMPLETE;
    }

    public boolean isDownloading() {
        return this.downloadState == DownloadState.DOWNLOADING;
    }

    @Override
    public int hashCode() {
        return appId.hashCode();
    }


    public boolean isWidget() {
        return this.type == 3;
    }

    public boolean isShortcut() {
        return this.type == 8;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isWebLink() {
        return this.type == 2;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "appItem: " + identifier + " | " + url + " | " + appId + " | " + type + " | " + selected;
    }


    public enum DownloadState {
        DOWNLOADING, COMPLETE
    }
}
