package app.ui.handlers;

import com.google.android.material.navigation.NavigationView;
import com.velvivel.mdm.ui.MainActivity;

/**
 * Keeps the MainActivity that created it; this class overrides no callbacks itself.
 */
public class MainNavigationListener implements NavigationView.a_2 {

    public final MainActivity activity;

    /**
     * @param activity MainActivity that creates this object
     */
    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }
}
