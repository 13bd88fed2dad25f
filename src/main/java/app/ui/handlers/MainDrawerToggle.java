/*
 * Navigation drawer toggle for the main screen that adds one behaviour to the standard toggle.
 * When the drawer opens while the view is not in touch mode, as with key or remote input, focus
 * moves into the drawer view. Closing keeps the default behaviour.
 */
package app.ui.handlers;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velvivel.mdm.ui.MainActivity;

import androidx.appcompat.app.ActionBarDrawerToggle;

public class MainDrawerToggle extends ActionBarDrawerToggle {

    /**
     * The MainActivity argument is unused; the toggle is bound to the plain Activity argument.
     */
    public MainDrawerToggle(
            final MainActivity mainActivity, Activity activity,
            DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes
    ) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    // Drawer opened
    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        if (!view.isInTouchMode()) {
            view.requestFocus();
        }
    }

    // Drawer closed
    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
    }
}
