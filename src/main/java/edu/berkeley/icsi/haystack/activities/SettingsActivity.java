/*
 * Shows the preference screen. onCreate turns on the action bar's up arrow and swaps a
 * SettingsFragment into the activity's content area. The fragment then inflates its preferences
 * from the XML resource when it is created.
 */
package edu.berkeley.icsi.haystack.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import edu.berkeley.icsi.haystack.R;

/**
 * The preferences screen: notifications, TLS interception, reverse DNS and Wi-Fi-only upload, kept
 * in the default shared preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replacing the fragment into android.R.id.content fills the window directly, so the
        // activity needs no layout of its own and never calls setContentView.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
