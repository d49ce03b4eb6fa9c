package edu.berkeley.icsi.haystack.activities.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.MainActivity;

/**
 * Last tutorial page. Finishing it ends the first launch and opens the main screen.
 */
public class IntroHaystackActivityFourth extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_fourth);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * End the tutorial: FIRST_BOOT is stored as false and the main screen opens
     */
    public void nextView(View view)
    {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        pref.putBoolean("FIRST_BOOT", Boolean.FALSE);
        pref.commit();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * Go back to the previous view (third) in the tutorial
     */
    public void previousView(View view)
    {
        startActivity(new Intent(getApplicationContext(), IntroHaystackActivityThird.class));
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
