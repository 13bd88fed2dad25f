/*
 * Hosts the policy list and sends each selection either to a detail fragment on the same screen or
 * to a separate detail activity, depending on whether the inflated layout has a detail container.
 * onCreate checks for that container once and records the result in isDetailPane. onItemSelected,
 * which the activity receives as the list fragment's SelectionListener, reads that flag on every
 * selection.
 */
package com.velvivel.mdm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.fragment.ConfigurationListFragment;
import app.fragments.ConfigDetailFragment;

/**
 * Shows the list of policies. When the layout has a detail container, the
 * selected policy's details are shown beside the list; otherwise they are
 * opened in {@link ConfigurationDetailActivity}.
 */
public class ConfigurationListActivity extends AppCompatActivity implements ConfigurationListFragment.SelectionListener {

    /**
     * Whether the activity shows the detail pane beside the list.
     */
    public boolean isDetailPane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (toolbar != null) {
            // The toolbar's navigation arrow calls onBackPressed, so it acts like the system back
            // button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Only a layout that includes the detail container takes this path. Single-choice mode
        // keeps the chosen row highlighted while its details show beside the list.
        if (findViewById(R.id.configuration_detail_container) != null) {
            isDetailPane = true;
            ConfigurationListFragment listFragment = (ConfigurationListFragment) getSupportFragmentManager().findFragmentById(R.id.configuration_list);
            listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onItemSelected(String policyType, String identifier) {
        if (isDetailPane) {
            // The same two keys, identifier and policyType, are used as fragment arguments here
            // and as intent extras below, so either detail screen can read them the same way.
            Bundle arguments = new Bundle();
            arguments.putString("identifier", identifier);
            arguments.putString("policyType", policyType);
            Fragment fragment = new ConfigDetailFragment();
            fragment.setArguments(arguments);
            // replace removes whatever detail fragment was in the container, so the pane shows one
            // policy at a time.
            getSupportFragmentManager().beginTransaction().replace(R.id.configuration_detail_container, fragment).commit();
        } else {
            Intent detailIntent = new Intent(this, ConfigurationDetailActivity.class);
            detailIntent.putExtra("identifier", identifier);
            detailIntent.putExtra("policyType", policyType);
            startActivity(detailIntent);
        }
    }
}
