/*
 * Puts SettingsFragment into the content view when the activity is first created.
 */
package com.apps.applockIND.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.apps.applockIND.ui.fragment.SettingsFragment;

/**
 * Hosts the settings screen that MainActivity's settings tab opens.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, and this check
        // prevents a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
