/*
 * Shows the settings page with the layout's toolbar as its action bar and an Up arrow that acts as
 * Back.
 */
package com.cynerix.bmsmate;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

/**
 * Hosts setting.SettingFragment (declared in activity_setting) below a toolbar with an Up button.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Throws if no action bar was set, as happens when the layout has no toolbar view.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through the back handling, so it closes the page the same way Back does; every
        // item is then also passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
