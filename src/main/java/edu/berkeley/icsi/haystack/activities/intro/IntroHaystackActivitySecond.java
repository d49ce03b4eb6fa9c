/*
 * Second tutorial screen, reached from the first and moving on to the third or back to the first;
 * each move starts the target and finishes this screen, and the back key does nothing.
 */
package edu.berkeley.icsi.haystack.activities.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import edu.berkeley.icsi.haystack.R;

public class IntroHaystackActivitySecond extends AppCompatActivity
{
    /**
     * Base context of the most recently created instance, set in onCreate and kept after that
     * instance finishes.
     */
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_second);
        context = getBaseContext();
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
     * Go to the next view (third) in the tutorial
     */
    public void nextView(View view)
    {
        Intent newIntent = new Intent(this, IntroHaystackActivityThird.class);
        startActivity(newIntent);
        finish();
    }

    /**
     * Go back to the previous view (first) in the tutorial
     */
    public void previousView(View view)
    {
        // Back goes through a fresh first screen rather than the back stack, since the first
        // screen finished itself when it opened this one.
        Intent newIntent = new Intent(getApplicationContext(), IntroHaystackActivity.class);
        startActivity(newIntent);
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
