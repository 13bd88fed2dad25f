/*
 * Static helpers for a launcher home screen. They read and write LauncherLayoutTable through one
 * shared, lazily created DatabaseHelper, read grid and display settings from SharedPreferences,
 * and drive icon, folder and dialog animations. Every setting read follows the same order. On API
 * 24+ the device-protected preference store is used when PrefKeys.isKnownKey accepts the key.
 * Otherwise the normal store is used when DeviceUtil reports the user unlocked, and if neither
 * applies a hard-coded default is kept. Pagination, grid counts and title bar height all feed
 * getAppIconSize. Folder moves and position updates each run on their own background thread inside
 * a single transaction.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.views.CircularImageView;
import com.velvivel.mdm.views.FolderView;
import com.velvivel.mdm.views.GridAutofitLayoutManager;

import app.action.AppAdapter;
import app.database.DatabaseHelper;
import app.agent.task.AppItem;
import app.agent.task.AppManager;
import app.ui.callback.ItemClickListener;
import app.ui.callback.ViewCallbackMarker;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in static fields, so the instance methods clearLauncherDB and getLauncherItems
 * reach the same database helper as the static methods; the singleton only exists to call those
 * two.
 */
public class LauncherUtil {

    /**
     * Shared by every database method and built on first use from whichever context arrives first.
     * getCurrentMaxPosition does not build it, so it expects another database method to have run
     * already; otherwise its query throws inside its try and it returns 0.
     */
    public static DatabaseHelper dbHelper;
    /**
     * Holds the folder dialog most recently created by showFolderDialog, which dismisses a
     * still-showing one before replacing it.
     */
    public static Dialog folderDialog;
    /**
     * Created eagerly at class load, so the null check in getInstance only matters if this public
     * field is set to null elsewhere.
     */
    public static LauncherUtil instance = new LauncherUtil();
    /**
     * Read once from the system display metrics when the class loads; dpToPx and the dp
     * conversions in getAppIconSize both depend on it.
     */
    public static final float density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Rebuilt by indexItems, grouping items by their page value in input order.
     */
    public static Map<Integer, List<AppItem>> itemsByPage = new HashMap<>();
    /**
     * Rebuilt by indexItems, grouping items by their landscapePage value.
     */
    public static Map<Integer, List<AppItem>> itemsByRow = new HashMap<>();

    public static LauncherUtil getInstance() {
        if (instance == null) {
            instance = new LauncherUtil();
        }
        return instance;
    }

    /**
     * Creates the shared helper first if this is the first database call, then clears the layout
     * table's rows through deleteRows.
     */
    public void clearLauncherDB(Context mContext) {
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(mContext);
        dbHelper.deleteRows("LauncherLayoutTable", "", new String[]{});
        AppLogger.debug("LauncherUtil", "clearLauncherDB");
    }

    /**
     * Returns only top-level rows (folderId -1) in ascending position order. Each row's stored
     * appInfo JSON gets its position key overwritten from the position column, so a row with
     * appInfo {"appId":"a"} and position 3 yields {"appId":"a","position":3}. Any failure, such as
     * unparsable JSON, ends the loop silently and returns the items collected so far.
     */
    public JSONArray getLauncherItems(Context mContext){
        JSONArray apps = new JSONArray();
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(mContext);
        try {
            String query = "SELECT appInfo,position FROM LauncherLayoutTable WHERE folderId=-1  ORDER BY position ASC";
            Cursor c = dbHelper.rawSelect(query);
            if (c.moveToFirst()) {
                do {
                    final int idxApp = c.getColumnIndex("appInfo");
                    JSONObject item = new JSONObject(c.getString(idxApp));
                    final int idxPos = c.getColumnIndex("position");
                    item.put("position", c.getInt(idxPos));
                    apps.put(item);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ignore) { }
        return apps;
    }


    /**
     * Appends up to three built-in entries to the given array and returns that same array. The
     * order is fixed as Settings, Messages, then App Catalogs, and each entry is gated by its own
     * permission or kiosk check. itemCount tracks the next free index, so with 7 apps and all
     * three allowed they land at indices 7, 8 and 9. If an exception is thrown, the remaining
     * entries are skipped and the array is returned as far as it got.
     */
    public static JSONArray addCustomAppsToKioskApps(Context context, JSONArray apps) {
        try {
            AppManager appManager = new AppManager(context);
            int itemCount = apps.length(); // Initialize with the current length of apps.

            if (appManager.hasKioskPermissions()) {
                JSONObject appObject = new JSONObject();
                appObject.put("appId", "customApp");
                appObject.put("name", "Settings");
                appObject.put("type", 4);
                apps.put(itemCount, appObject);
                itemCount++;
            }

            if (KioskUtil.isInstantMessageAllowed(context)) {
                JSONObject appObject = new JSONObject();
                appObject.put("appId", "messageApp");
                appObject.put("name", "Messages");
                appObject.put("type", 5);
                apps.put(itemCount, appObject);
                itemCount++;
            }

            if (KioskUtil.isCatalogShown(context)) {
                JSONObject appObject = new JSONObject();

                appObject.put("appId", "catalogApp");
                appObject.put("name", "App Catalogs");
                appObject.put("type", 10);
                apps.put(itemCount, appObject);
            }
        } catch (Exception e) {
            AppLogger.debug("LauncherUtil", "addCustomAppsToKioskApps", e);
        }

        return apps;
    }


    /**
     * Collects appId from every row whose type column is 0. There is no folderId filter, so items
     * stored inside folders are included as well. On error the partial list is returned.
     */
    public static List<String> getAppIds(Context mContext) {
        List<String> appList = new ArrayList<>();
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(mContext);
        try {
            String query = "SELECT appId FROM LauncherLayoutTable WHERE type = 0";
            Cursor c = dbHelper.rawSelect(query);
            if (c.moveToFirst()) {
                do {
                    final int index = c.getColumnIndex("appId");
                    final String val = c.getString(index);
                    appList.add(val);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ignore) { }
        return appList;
    }

    /**
     * Collects appId from rows whose type column is 1, the value moveItemToFolder writes when it
     * creates a folder row.
     */
    public static List<String> getFolderIds(Context mContext) {
        List<String> appList = new ArrayList<>();
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(mContext);
        try {
            String query = "SELECT appId FROM LauncherLayoutTable WHERE type = 1";
            Cursor c = dbHelper.rawSelect(query);
            if (c.moveToFirst()) {
                do {
                    final int index = c.getColumnIndex("appId");
                    final String val = c.getString(index);
                    appList.add(val);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            AppLogger.debug("LauncherUtil", "getFolderIds", e);
        }
        return appList;
    }

    /**
     * Takes the largest position over the whole table, including rows inside folders. Negative
     * results and any query failure both come back as 0, so the return value is never below 0.
     */
    public static int getCurrentMaxPosition() {
        int position = 0;
        try {
            String query = "SELECT MAX(position) FROM LauncherLayoutTable";
            Cursor c = dbHelper.rawSelect(query);
            // On a fresh cursor, moveToNext lands on the first and only row of the aggregate
            // result, just as moveToFirst would.
            if (c.moveToNext()) {
                // An aggregate without an alias is reported under its expression text, so the
                // column is looked up by that exact text.
                final int columnIndex = c.getColumnIndex("MAX(position)");
                position = c.getInt(columnIndex);
            }
            c.close();
        } catch (Exception e) {
            AppLogger.debug("LauncherUtil", "getCurrentMaxPosition", e);
        }
        if (position < 0) {
            position = 0;
        }
        return position;
    }

    /**
     * Gives physical pixels from the system metrics, not the size of any particular window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }


    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 10 dp is 27.5 and becomes 28 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    /**
     * Returns a size in dp. The landscape key is read only when the device is in landscape and
     * pagination is on; every other case, including landscape without pagination, reads the
     * portrait key, with 48 as the default. With pagination on, the size is then capped to fit one
     * grid cell.
     */
    public static int getAppIconSize(Context context) {
        int curiconSize = 48;
        int orientation = context.getResources().getConfiguration().orientation;
        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences userSp = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && isPaginationEnabled(context)) {
            if (PrefKeys.isKnownKey("appIconSizeLandscape") && deviceSp != null) {
                curiconSize = deviceSp.getInt("appIconSizeLandscape", curiconSize);
            } else if (userSp != null) {
                curiconSize = userSp.getInt("appIconSizeLandscape", curiconSize);
            }
        } else {
            if (PrefKeys.isKnownKey("appIconSize") && deviceSp != null) {
                curiconSize = deviceSp.getInt("appIconSize", curiconSize);
            } else if (userSp != null) {
                curiconSize = userSp.getInt("appIconSize", curiconSize);
            }
        }

        if (LauncherUtil.isPaginationEnabled(context)) {

            int columnCount = LauncherUtil.getColumnCount(context);
            int rowCount = LauncherUtil.getRowCount(context);

            int cellWidth;
            int cellHeight;

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The width loses 10 dp per column. The height loses the title bar plus 75 dp and
                // a further 10 dp per row, and the remainder is split evenly between the cells.
                cellWidth = (getScreenWidth() - LauncherUtil.dpToPx(10 * columnCount)) / columnCount;
                cellHeight = (getScreenHeight() - getTitleBarHeight(context) - LauncherUtil.dpToPx(75 + (10 * rowCount))) / rowCount;
            } else {
                // Same formula as the landscape branch, with the counts read again. For example,
                // at 1080x1920 px, density 2.625, 5x5 and no title bar: width (1080-131)/5 = 189,
                // height (1920-328)/5 = 318.
                cellWidth = (getScreenWidth() - LauncherUtil.dpToPx(10 * columnCount)) / LauncherUtil.getColumnCount(context);
                cellHeight = (getScreenHeight() - getTitleBarHeight(context) - LauncherUtil.dpToPx(75 + (10 * rowCount))) / LauncherUtil.getRowCount(context);
            }

            // The smaller side of the cell sets the cap, converted back to dp minus 24. In the
            // example above, 189 px is 72 dp, giving a cap of 48, so the stored 48 is kept.
            if (cellHeight > cellWidth) {
                curiconSize = Math.min(curiconSize, ((int) (cellWidth / density)) - 24);
            } else {
                curiconSize = Math.min(curiconSize, ((int) (cellHeight / density)) - 24);
            }
        }
        return curiconSize;
    }

    /**
     * Defaults to false when no store can be read or the key is absent, and is always false on a
     * device that DeviceUtil reports as a television.
     */
    public static boolean isPaginationEnabled(Context context) {

        boolean isPaginationEnabled = false;
        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences userSp = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (PrefKeys.isKnownKey("isLauncherPaginationEnabled") && deviceSp != null) {
            isPaginationEnabled = deviceSp.getBoolean("isLauncherPaginationEnabled", isPaginationEnabled);
        } else if (userSp != null) {
            isPaginationEnabled = userSp.getBoolean("isLauncherPaginationEnabled", isPaginationEnabled);
        }
        isPaginationEnabled = isPaginationEnabled && !DeviceUtil.isTelevision(context);

        return isPaginationEnabled;
    }

    /**
     * The preference key is spelled with a capital A in the middle and must match the stored key
     * exactly. The result is also false below KitKat and whenever pagination is on, so this and
     * isPaginationEnabled are never both true.
     */
    public static boolean isCustomLauncherEnabled(Context context) {
        boolean isCustomLauncherEnabled = false;
        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences userSp = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (PrefKeys.isKnownKey("isCustomLAuncherEnabled") && deviceSp != null) {
            isCustomLauncherEnabled = deviceSp.getBoolean("isCustomLAuncherEnabled", isCustomLauncherEnabled);
        } else if (userSp != null) {
            isCustomLauncherEnabled = userSp.getBoolean("isCustomLAuncherEnabled", isCustomLauncherEnabled);
        }
        isCustomLauncherEnabled = isCustomLauncherEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isPaginationEnabled(context);

        return isCustomLauncherEnabled;
    }


    /**
     * Returns whatever int is stored, without validation, falling back to
     * Configuration.ORIENTATION_LANDSCAPE.
     */
    public static int getLauncherOrientation(Context context) {

        int launcherOrientation = Configuration.ORIENTATION_LANDSCAPE;

        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences userSp = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (PrefKeys.isKnownKey("launcherOrientation") && deviceSp != null) {
            launcherOrientation = deviceSp.getInt("launcherOrientation", launcherOrientation);
        } else if (userSp != null) {
            launcherOrientation = userSp.getInt("launcherOrientation", launcherOrientation);
        }
        return launcherOrientation;
    }

    /**
     * Chooses the landscape or portrait key from the current configuration's orientation; both
     * default to 5.
     */
    public static int getKioskPageCount(Context context) {
        int curPageCount = 5;
        int orientation = context.getResources().getConfiguration().orientation;
        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences userSp = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (PrefKeys.isKnownKey("landscapekioskPageCount") && deviceSp != null) {
                curPageCount = deviceSp.getInt("landscapekioskPageCount", curPageCount);
            } else if (userSp != null) {
                curPageCount = userSp.getInt("landscapekioskPageCount", curPageCount);
            }
        } else {
            if (PrefKeys.isKnownKey("kioskPageCount") && deviceSp != null) {
                curPageCount = deviceSp.getInt("kioskPageCount", curPageCount);
            } else if (userSp != null) {
                curPageCount = userSp.getInt("kioskPageCount", curPageCount);
            }
        }

        return curPageCount;
    }

    /**
     * Both orientations default to 5 columns; the key is chosen by the current orientation.
     */
    public static int getColumnCount(Context context) {
        int curcolumnCount = 5;
        int orientation = context.getResources().getConfiguration().orientation;
        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences userSp = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (PrefKeys.isKnownKey("landscapecolumnCount") && deviceSp != null) {
                curcolumnCount = deviceSp.getInt("landscapecolumnCount", curcolumnCount);
            } else if (userSp != null) {
                curcolumnCount = userSp.getInt("landscapecolumnCount", curcolumnCount);
            }
        } else {
            if (PrefKeys.isKnownKey("columnCount") && deviceSp != null) {
                curcolumnCount = deviceSp.getInt("columnCount", curcolumnCount);
            } else if (userSp != null) {
                curcolumnCount = userSp.getInt("columnCount", curcolumnCount);
            }
        }

        return curcolumnCount;
    }

    /**
     * Portrait defaults to 5 rows and landscape to 4, because the landscape branch overrides the
     * default before either store is read.
     */
    public static int getRowCount(Context context) {
        int curRowCount = 5;
        int orientation = context.getResources().getConfiguration().orientation;
        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences userSp = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            curRowCount = 4;
            if (PrefKeys.isKnownKey("landscaperowCount") && deviceSp != null) {
                curRowCount = deviceSp.getInt("landscaperowCount", curRowCount);
            } else if (userSp != null) {
                curRowCount = userSp.getInt("landscaperowCount", curRowCount);
            }
        } else {
            if (PrefKeys.isKnownKey("rowCount") && deviceSp != null) {
                curRowCount = deviceSp.getInt("rowCount", curRowCount);
            } else if (userSp != null) {
                curRowCount = userSp.getInt("rowCount", curRowCount);
            }
        }

        return curRowCount;
    }


    /**
     * Returns a height in pixels. The config's title_bar_height is taken as a percentage of screen
     * height, so 8 on a 1920 px screen gives 153.6, rounded to 154. A missing config, an empty
     * one, a missing key or any error gives 0.
     */
    public static int getTitleBarHeight(Context context) {
        int titlebarHeight = 0;
        try {
            JSONObject kioskJson = KioskUtil.getKioskConfig();
            // Comparing with the serialized form of a fresh JSONObject detects a config that has
            // no keys at all.
            if (kioskJson == null || kioskJson.toString().equals((new JSONObject()).toString())){
                return titlebarHeight;
            }
            int curTitleBarHeight = DeviceUtil.getJsonInt(kioskJson, "title_bar_height", titlebarHeight);
            titlebarHeight = Math.round((curTitleBarHeight * LauncherUtil.getScreenHeight()) / 100f);
        }catch (Exception ignore) { }
        return titlebarHeight;
    }

    /**
     * Clears and refills both shared maps so that each input item appears once in each, with lists
     * keeping input order. The null checks restore the maps if the public fields were set to null.
     * An item passed twice is listed twice.
     */
    public static void indexItems(List<AppItem> appItems) {
        if (itemsByPage == null) {
            itemsByPage = new HashMap<>();
        }
        if (itemsByRow == null) {
            itemsByRow = new HashMap<>();
        }
        if (itemsByPage != null) {
            itemsByPage.clear();
        }
        if (itemsByRow != null) {
            itemsByRow.clear();
        }
        for (AppItem appItem : appItems) {
            if (itemsByPage.containsKey(appItem.page)) {
                itemsByPage.get(appItem.page).add(appItem);
            } else {
                List<AppItem> items = new ArrayList<>();
                items.add(appItem);
                itemsByPage.put(appItem.page, items);
            }

            if (itemsByRow.containsKey(appItem.landscapePage)) {
                itemsByRow.get(appItem.landscapePage).add(appItem);
            } else {
                List<AppItem> items = new ArrayList<>();
                items.add(appItem);
                itemsByRow.put(appItem.landscapePage, items);
            }
        }
    }

    /**
     * Only two cases act: animating when the state is 1 sets it to 0, and stopping when the state
     * is 0 sets it to 1. Repeating a call with the same flag therefore changes nothing and does
     * not restart the color animation.
     */
    public static void toggleIconAnimation(View rootView, boolean shouldAnimate) {
        CircularImageView animationView = rootView.findViewById(R.id.animationView);
        int state = animationView.getAnimatedState();
        if (shouldAnimate && state == 1){
            animationView.setAnimatedState(0);
            animationView.animateColor(shouldAnimate);
        }
        if (!shouldAnimate && state == 0){
            animationView.setAnimatedState(1);
            animationView.animateColor(shouldAnimate);
        }
    }

    /**
     * Converts dp sizes to pixels and changes the layout params in place. The badge is 18/48 of
     * the icon, the animation ring is 10 dp larger and the container is 12 dp larger. At density 2
     * with size 48, that gives a 96 px icon, a 36 px badge, a 116 px ring and a 120 px container.
     * If a view is missing, the error is logged and the changes made before it stay applied.
     */
    public static void setIconSize(AppAdapter.AppViewHolder holder, int iconSize) {
        try {
            ImageView appIcon = holder.icon;
            ImageView badgeIcon = holder.updateBadge;
            appIcon.getLayoutParams().height = dpToPx(iconSize);
            appIcon.getLayoutParams().width = dpToPx(iconSize);
            holder.icon = appIcon;
            badgeIcon.getLayoutParams().height = dpToPx(iconSize) * 18 / 48;
            badgeIcon.getLayoutParams().width = dpToPx(iconSize) * 18 / 48;
            holder.updateBadge = badgeIcon;
            FolderView folderView = holder.folderView;
            folderView.setIconSize(iconSize);
            holder.folderView = folderView;
            CircularImageView animationView = holder.animationView;
            animationView.getLayoutParams().height = dpToPx(iconSize + 10);
            animationView.getLayoutParams().width = dpToPx(iconSize + 10);
            holder.animationView = animationView;
            RelativeLayout container = holder.appView;
            container.getLayoutParams().height = dpToPx(iconSize + 12);
            container.getLayoutParams().width = dpToPx(iconSize + 12);
            holder.appView = container;
        } catch (Exception e) {
            AppLogger.debug("LauncherUtil", "setIconSize " + e);
        }
    }

    /**
     * Slides the dragged item onto the target's X/Y while scaling it to zero, with all four
     * animators running together at the default duration. The callback runs from onAnimationEnd,
     * which an AnimatorSet also calls after a cancel. If setup throws, nothing animates and the
     * callback never runs.
     */
    public static void animateMergeIntoFolder(RecyclerView.ViewHolder current, RecyclerView.ViewHolder target, ViewCallbackMarker callbackMarker) {
        try {
            AnimatorSet animSet = new AnimatorSet();
            Animator currentAnimatorX = ObjectAnimator.ofFloat(current.itemView, View.X, target.itemView.getX());
            Animator currentAnimatorY = ObjectAnimator.ofFloat(current.itemView, View.Y, target.itemView.getY());
            Animator currentAnimatorSx = ObjectAnimator.ofFloat(current.itemView, View.SCALE_X, 0f);
            Animator currentAnimatorSy = ObjectAnimator.ofFloat(current.itemView, View.SCALE_Y, 0f);
            animSet.play(currentAnimatorX)
                    .with(currentAnimatorY)
                    .with(currentAnimatorSx)
                    .with(currentAnimatorSy);
            animSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    callbackMarker.callbackEventFromStartAnimation(current, target, animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animSet.start();
        } catch (Exception ignore) {

        }
    }

    /**
     * Returns at once; the writes happen later on a new thread in one transaction, with no
     * completion callback. A target whose type is 9 is an existing folder, so only the dragged
     * item's folderId changes. Otherwise a folder row with the given id is inserted at toIndex and
     * both items are moved into it. Any exception skips setTransactionSuccessful, so
     * endTransaction rolls back every write.
     */
    public static void moveItemToFolder(Context mContext, AppItem fromItem, AppItem toItem, int toIndex, final String folderId) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (dbHelper == null)
                    dbHelper = new DatabaseHelper(mContext);
                SQLiteDatabase db = dbHelper.getDatabase();
                db.beginTransaction();
                ContentValues cv = new ContentValues();
                try {
                    if (toItem.type == 9) {
                        cv.put("folderId", toItem.appId);
                        db.update("LauncherLayoutTable", cv, "appId=?", new String[]{fromItem.appId});
                    } else {
                        JSONObject folderItem = new JSONObject();
                        try {
                            folderItem.put("appId", folderId);
                            folderItem.put("type", 9);
                        } catch (JSONException e) {
                            Log.e("LauncherUtil", "moveItemToFolder -> run: ", e);
                        }

                        cv.put("appId", folderId);
                        cv.put("appInfo", folderItem.toString());
                        cv.put("type", 1);
                        cv.put("position", toIndex);
                        db.insert("LauncherLayoutTable", null, cv);

                        // Cleared so that the two member updates set only folderId and do not
                        // reapply the folder's appId, appInfo, type and position.
                        cv.clear();
                        cv.put("folderId", folderId);
                        db.update("LauncherLayoutTable", cv, "appId=?", new String[]{fromItem.appId});
                        db.update("LauncherLayoutTable", cv, "appId=?", new String[]{toItem.appId});

                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    AppLogger.debug("LauncherUtil", "moveItemToFolder.run", e);
                } finally {
                    db.endTransaction();
                }
            }
        }.start();
    }

    /**
     * Builds an in-memory folder item only; nothing is written to the database until
     * moveItemToFolder runs. The id comes from the current millisecond, so two folders created
     * within the same millisecond share an id.
     */
    public static AppItem createFolder(Context mContext, int toIndex) {
        JSONObject folderItem = new JSONObject();
        try {
            folderItem.put("appId", "folder_" + Calendar.getInstance().getTimeInMillis());
            folderItem.put("type", 9);
            folderItem.put("position", toIndex);
        } catch (Exception e) { }

        return new AppItem(mContext, folderItem, "-1");
    }

    /**
     * Replaces any open folder dialog with a new one sized to 66% of screen width and 60% of
     * screen height, listing appItem.folderApps in a grid. Tapping the title swaps it for an
     * editor, and Done with non-blank text renames the folder in the header, in the outer adapter
     * at index, and in the database. The dialog is registered as the activity's pendingDialog, and
     * closing it clears that registration.
     */
    public static void showFolderDialog(Context mContext, LauncherActivity mActivity, View animateView, AppItem appItem, int index, AppAdapter adapter, ItemClickListener listener) {
        if (folderDialog != null && folderDialog.isShowing()) {
            try {
                folderDialog.dismiss();
            } catch (Exception e) {
            }
        }
        folderDialog = new Dialog(mContext, R.style.MyAlertDialogStyle);
        View rootView = View.inflate(mContext, R.layout.dialog_folder_list, null);
        folderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        folderDialog.setContentView(rootView);
        Window dialogWindow = folderDialog.getWindow();
        dialogWindow.setLayout((int) (LauncherUtil.getScreenWidth() * 0.66), (int) (LauncherUtil.getScreenHeight() * 0.6));
        folderDialog.setCanceledOnTouchOutside(true);
        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        RecyclerView recyclerView = folderDialog.findViewById(R.id.recycler_view);
        final TextView folderName = folderDialog.findViewById(R.id.folder_name);
        final EditText editText = folderDialog.findViewById(R.id.folder_name_edittext);
        final AppAdapter folderAdapter = new AppAdapter(mContext, appItem.folderApps, listener,false, index);
        RelativeLayout dialogLayout = rootView.findViewById(R.id.dialog);

        recyclerView.setHasFixedSize(true);
        // The grid's column width is 1.5 times the icon size; a 48 dp icon gives columns of
        // dpToPx(72).
        recyclerView.setLayoutManager(new GridAutofitLayoutManager(mContext,dpToPx((int) (1.5 * getAppIconSize(mContext))), 1, false,false));
        recyclerView.setAdapter(folderAdapter);
        folderName.setText(appItem.name);
        folderName.setTextColor(KioskUtil.getFontColor(VelvivelApplication.context));
        folderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderName.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                imm.showSoftInput(editText, 0);
            }
        });

        dialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderAdapter.clearSelection();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, including non-Done ones and blank
                // input. Blank input leaves the editor open with the old name unchanged.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String folderNameStr = editText.getText().toString().trim();
                    if (folderNameStr != null && !folderNameStr.equals("")) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        folderName.setText(folderNameStr);
                        folderName.setVisibility(View.VISIBLE);
                        editText.setVisibility(View.GONE);
                        // index refers to the outer launcher adapter, so the folder's own cell
                        // there shows the new name immediately.
                        adapter.items.get(index).name = folderNameStr;
                        adapter.notifyItemChanged(index);
                        saveFolderName(mContext, folderNameStr, appItem);
                    }
                }
                return true;
            }
        });

        if (animateView != null) {
            // The reveal starts from the show callback so the dialog view's size, which sets the
            // reveal radius, is read once the dialog appears.
            folderDialog.setOnShowListener(dialog -> startRevealAnimation(rootView,animateView, dialog));
        }
        folderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        folderDialog.show();

        folderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Captures this particular dialog, because the static folderDialog may point to a
            // newer one by the time this closes. The activity's reference is then cleared only if
            // it still points at the dialog being closed.
            public Dialog dialog = folderDialog;

            @Override
            public void onDismiss(DialogInterface dialog) {
                mActivity.pendingAction = null;
                if (mActivity.pendingDialog == this.dialog)
                    mActivity.pendingDialog = null;
            }
        });

        folderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public Dialog dialog = folderDialog;

            @Override
            public void onCancel(DialogInterface dialog) {
                mActivity.pendingAction = null;
                if (mActivity.pendingDialog == this.dialog)
                    mActivity.pendingDialog = null;
            }
        });

        mActivity.pendingDialog = folderDialog;

    }

    /**
     * Runs synchronously on the calling thread. It replaces the whole appInfo JSON with just
     * appId, type 9 and the new name, so any other keys stored there are dropped.
     */
    private static void saveFolderName(final Context mContext, final String folderNameStr, final AppItem appItem) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(mContext);
        }

        AppLogger.debug("LauncherUtil", "saveFolderName: name: appid:", folderNameStr, "appId");
        JSONObject folderItem = new JSONObject();
        try {
            folderItem.put("appId", appItem.appId);
            folderItem.put("type", 9);
            folderItem.put("name", folderNameStr);
            ContentValues cv = new ContentValues();
            cv.put("appInfo", folderItem.toString());
            dbHelper.updateRows("LauncherLayoutTable", cv, "appId=?", new String[]{appItem.appId});
        } catch (Exception e) {
            Log.e("LauncherUtil", "saveFolderName: ", e);
        }

    }

    /**
     * Does nothing below Lollipop. The final radius is the dialog's diagonal, so the circle covers
     * every corner from any centre; a 600x800 view gives 1000. The centre is animateView's
     * midpoint in its parent's coordinates, so x=100 with width 80 gives cx 140. The reveal runs
     * for 300 ms.
     */
    public static void startRevealAnimation(View rootView, View animateView, DialogInterface dialogInterface) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final View myView = rootView.findViewById(R.id.dialog);
                int width = myView.getWidth();
                int height = myView.getHeight();
                int finalRadius = (int) Math.hypot(width, height);
                int cx = (int) (animateView.getWidth() / 2.0 + animateView.getX());
                int cy = (int) animateView.getY() + animateView.getHeight() / 2;
                Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
                myView.setVisibility(View.VISIBLE);
                anim.setDuration(300);
                anim.start();
            }
        } catch (Exception e) {
            Log.e("LauncherUtil", "startRevealAnimation: ", e);
        }
    }

    /**
     * Expects items to be in their new order already. It writes each item's list index as its
     * position for every index between the two, inclusive, which covers every item shifted by the
     * move. A move from 2 to 5 rewrites positions 2 through 5. Equal indices write nothing, and an
     * index outside the list throws, rolling back the transaction.
     */
    public static void updateItemPositions(final List<AppItem> items, final int fromPos, final int toPos, final Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (dbHelper == null)
                    dbHelper = new DatabaseHelper(context);
                SQLiteDatabase db = dbHelper.getDatabase();
                db.beginTransaction();
                ContentValues cv = new ContentValues();
                try {
                    if (fromPos < toPos) {
                        for (int i = fromPos; i <= toPos; i++) {
                            cv.clear();
                            cv.put("position", i);
                            db.update("LauncherLayoutTable", cv, "appId=?", new String[]{items.get(i).appId});
                        }
                    } else if (fromPos > toPos) {
                        for (int i = toPos; i <= fromPos; i++) {
                            cv.clear();
                            cv.put("position", i);
                            db.update("LauncherLayoutTable", cv, "appId=?", new String[]{items.get(i).appId});
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    AppLogger.debug("LauncherUtil", "updateItemPosition.run", e);
                } finally {
                    db.endTransaction();
                }

            }
        }.start();
    }

    /**
     * Hides the label at once and scales the icon to scaleVal over 100 ms. The label comes back
     * only when scaleVal is exactly 1f, so any other value leaves it hidden. Missing views are
     * ignored silently.
     */
    public static void animateIconScale(View rootView,float scaleVal){
        try {
            ImageView iconView = rootView.findViewById(R.id.appIcon);
            TextView nameLabel = rootView.findViewById(R.id.appLabel);
            nameLabel.setVisibility(View.GONE);
            Animator currentAnimatorSx = ObjectAnimator.ofFloat(iconView, "scaleX", scaleVal);
            Animator currentAnimatorSy = ObjectAnimator.ofFloat(iconView, "scaleY", scaleVal);
            currentAnimatorSx.setDuration(100);
            currentAnimatorSy.setDuration(100);
            if (scaleVal == 1f){
                nameLabel.setVisibility(View.VISIBLE);
            }
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(currentAnimatorSx).with(currentAnimatorSy);
            animatorSet.start();
        } catch (Exception e){ }
    }


    // Runs a linear interpolation backwards, from 1 to 0.
    public static class ReverseInterpolator implements Interpolator {
        /**
         * The linear interpolator returns its input unchanged, so an input of 0.25 gives 0.75.
         */
        public final Interpolator interpolator = new LinearInterpolator();

        @Override
        public float getInterpolation(float v) {
            return 1f - interpolator.getInterpolation(v);
        }
    }


}
