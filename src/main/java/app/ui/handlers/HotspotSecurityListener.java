/*
 * Reacts to choices in the hotspot security spinner: it recolours the chosen item's text and shows
 * the key input layout only for the item at position 1, hiding it for every other position.
 */
package app.ui.handlers;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.mdm.ui.HotspotActivity;

/**
 * Handles the security spinner item selection on the Hotspot page
 *
 */
public class HotspotSecurityListener implements AdapterView.OnItemSelectedListener {

    public final TextInputLayout keyLayout;

    public HotspotSecurityListener(HotspotActivity activity, TextInputLayout keyLayout) {
        this.keyLayout = keyLayout;

    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
        // Light grey on Android 8.0 (API 26) and later, black on older releases; the cast below
        // expects the item view to be a TextView.
        int color = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Color.LTGRAY : Color.BLACK;
        ((TextView) itemView).setTextColor(color);
        if (position == 1) {
            keyLayout.setVisibility(View.VISIBLE);
        } else {
            keyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
