/*
 * Routes taps on the main screen's navigation drawer to their screens. Each known menu id maps to
 * one activity started from the stored MainActivity, and the two legal-document items share one
 * activity that is told apart by its extras.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ConfigurationListActivity;
import com.velvivel.mdm.download_manager.ui.DownloadsActivity;
import com.velvivel.mdm.ui.AppCatalogActivity;
import com.velvivel.mdm.ui.AppLogsActivity;
import com.velvivel.mdm.ui.AppsActivity;
import com.velvivel.mdm.ui.CertificateActivity;
import com.velvivel.mdm.ui.MainActivity;
import com.velvivel.mdm.ui.MdmSettingsActivity;
import com.velvivel.mdm.ui.MessageActivity;
import com.velvivel.mdm.ui.TermsOfServiceActivity;

/**
 * Keeps the MainActivity that created it and opens the screen of the drawer item that was
 * tapped. The drawer is closed first, as a back press would.
 */
public class MainNavigationListener implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Supplies the drawer views and is the context for every intent and launch.
     */
    public final MainActivity activity;

    /**
     * @param activity MainActivity that creates this object
     */
    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer is closed only when the layout exists, and the tapped item is handled either
        // way.
        if (activity.drawerLayout != null) {
            activity.drawerLayout.closeDrawer(activity.navigationView, true);
        }
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.item_messages) {
            intent = new Intent(activity, MessageActivity.class);
        } else if (id == R.id.item_apps) {
            intent = new Intent(activity, AppsActivity.class);
        } else if (id == R.id.item_app_catalog) {
            intent = new Intent(activity, AppCatalogActivity.class);
        } else if (id == R.id.item_downloads) {
            intent = new Intent(activity, DownloadsActivity.class);
        } else if (id == R.id.item_policies) {
            intent = new Intent(activity, ConfigurationListActivity.class);
        } else if (id == R.id.item_certificates) {
            intent = new Intent(activity, CertificateActivity.class);
        } else if (id == R.id.item_app_logs) {
            intent = new Intent(activity, AppLogsActivity.class);
        } else if (id == R.id.item_about) {
            intent = new Intent(activity, MdmSettingsActivity.class);
        } else if (id == R.id.item_eula) {
            // TermsOfServiceActivity loads "url" in its web view on phones and shows the EULA
            // text for "action" on an enrolled television.
            intent = new Intent(activity, TermsOfServiceActivity.class);
            // Both legal items open the same activity, and only the url and action extras differ:
            // the EULA item sends action "EULA" and the privacy item sends "privacy_policy".
            intent.putExtra("url", "https://www.mdmvendor.example/eula/");
            intent.putExtra("action", "EULA");
        } else if (id == R.id.item_privacy_policy) {
            intent = new Intent(activity, TermsOfServiceActivity.class);
            intent.putExtra("url", "https://www.mdmvendor.example/privacy-policy/");
            intent.putExtra("action", "privacy_policy");
        } else {
            // Returning false for an unknown id tells NavigationView the item was not handled, so
            // it is not shown as selected.
            return false;
        }
        // Every matched id reaches this point with an intent set, making this the single launch
        // point. Returning true marks the item as the selected one.
        activity.startActivity(intent);
        return true;
    }
}
