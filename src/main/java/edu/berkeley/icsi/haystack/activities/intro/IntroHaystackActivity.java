/*
 * First tutorial screen: it hides the action bar's home and up controls and offers two ways on,
 * the next screen or skipping straight to MainActivity with FIRST_BOOT cleared.
 */
package edu.berkeley.icsi.haystack.activities.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.MainActivity;

public class IntroHaystackActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_first);

        // Only one of the two action bars is configured; the else branch calls getSupportActionBar
        // without a null check, so the theme must supply one.
        if(getActionBar() != null)
        {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setHomeButtonEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
        else
        {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Go to the next view (second) in the tutorial
     */
    public void nextView(View view)
    {
        Intent newIntent = new Intent(this, IntroHaystackActivitySecond.class);
        startActivity(newIntent);
        // Finishing here keeps one tutorial screen on the back stack at a time.
        finish();
    }

    /**
     * Skip the entire tutorial
     */
    public void skip(View view)
    {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        pref.putBoolean("FIRST_BOOT", Boolean.FALSE);
        // commit writes synchronously, so the flag is stored before MainActivity starts.
        pref.commit();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * No back button functionality
     */
    @Override
    public void onBackPressed()
    {
    }
}
