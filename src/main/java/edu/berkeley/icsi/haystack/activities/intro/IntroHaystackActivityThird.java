/*
 * Third tutorial screen, between the second and fourth: it hides the action bar's home and up
 * controls, its next and previous handlers each start the neighbouring screen and finish this one,
 * and the back key does nothing.
 */
package edu.berkeley.icsi.haystack.activities.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import edu.berkeley.icsi.haystack.R;

public class IntroHaystackActivityThird extends AppCompatActivity
{
    private static final String TAG = "Haystack.TLSIntroView";

    /**
     * Set in onCreate to the base context of the newest instance; the static field outlives the
     * screen it came from.
     */
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_third);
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
     * Go to the next view (fourth) in the tutorial
     */
    public void nextView(View view)
    {
        Intent newIntent = new Intent(this, IntroHaystackActivityFourth.class);
        startActivity(newIntent);
        finish();
    }

    /**
     * Go back to the previous view (second) in the tutorial
     */
    public void previousView(View view)
    {
        // The second screen finished itself when it opened this one, so going back starts a new
        // instance of it instead of popping the stack.
        Intent newIntent = new Intent(getApplicationContext(), IntroHaystackActivitySecond.class);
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
