package com.velvivel.mdm;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.hexnodemdm.R;

import app.fragments.ConfigDetailFragment;

/**
 * Single-pane host of ConfigDetailFragment, opened from ConfigurationListActivity with the extras
 * "identifier" and "policyType", which are handed to the fragment as its arguments.
 */
public class ConfigurationDetailActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.configuration_detail_container);
        setContentView(container);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On a recreate the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("identifier", getIntent().getStringExtra("identifier"));
            arguments.putString("policyType", getIntent().getStringExtra("policyType"));
            ConfigDetailFragment fragment = new ConfigDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.configuration_detail_container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
