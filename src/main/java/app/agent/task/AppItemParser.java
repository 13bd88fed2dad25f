package app.agent.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;
import app.util.DeviceUtil;

/**
 * Builds the items of a launcher folder from their stored JSON the way AppManager.getLauncherAppList
 * builds the main grid: an app (type 1) gives one item per launcher activity of the installed
 * package, named and drawn from that activity; hidden items and apps that are not installed are
 * left out; every other item is kept as read.
 */
public class AppItemParser {

    private final PackageManager packageManager;
    private final String category;

    public AppItemParser(Context context) {
        packageManager = context.getPackageManager();
        category = DeviceUtil.isTelevision(context) ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER;
    }

    public List<AppItem> parseAppItems(Context context, JSONArray items, String groupName) {
        List<AppItem> apps = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject json = items.getJSONObject(i);
                AppItem appItem = new AppItem(context, json, groupName);
                if (!appItem.showIcon) {
                    continue;
                }
                if (appItem.type != 1) {
                    apps.add(appItem);
                    continue;
                }
                Intent packageIntent = new Intent(Intent.ACTION_MAIN, null);
                packageIntent.addCategory(category);
                packageIntent.setPackage(appItem.identifier);
                for (ResolveInfo ri : packageManager.queryIntentActivities(packageIntent, 0)) {
                    AppItem launchItem = new AppItem(context, json, groupName);
                    launchItem.name = ri.loadLabel(packageManager);
                    launchItem.url = ri.activityInfo.packageName;
                    launchItem.icon = ri.activityInfo.loadIcon(packageManager);
                    launchItem.componentName = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                    launchItem.setSelected(true);
                    launchItem.visible = true;
                    apps.add(launchItem);
                }
            } catch (JSONException e) {
                AppLogger.error("AppItemParser", "parseAppItems: ", e);
            }
        }
        return apps;
    }
}
