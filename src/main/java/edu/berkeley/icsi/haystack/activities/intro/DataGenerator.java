/*
 * Shows a full-screen loading screen whose progress bar and message are stepped by a background
 * task, then opens the first tutorial screen. onCreate stores the instance and its two views in
 * static fields, and onStart starts the task unless GlobalState.generator_running is set. The task
 * posts every view change to the main thread and holds the bar below 75 until GlobalState.ca is
 * set. When it ends it sets GlobalState.generator_done, and doneLoading starts
 * IntroHaystackActivity and finishes the screen held in instance.
 */
package edu.berkeley.icsi.haystack.activities.intro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.util.Random;

public class DataGenerator extends Activity
{
    public static String TAG = "Haystack.DataGenerator";
    /**
     * Set in onCreate. doneLoading starts the next activity and closes this screen through it, so
     * onCreate must run before the task is built in onStart.
     */
    static DataGenerator instance;
    /**
     * The current screen's bar and text, set in onCreate, so a task started by an earlier
     * instance of this screen updates the one shown now.
     */
    private static volatile ProgressBar progressBar;
    private static volatile TextView generation_string;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Each new instance overwrites this, so doneLoading acts on the most recently created
        // screen.
        instance = this;
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window features; calling it later
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Sticky immersive mode exists only from KitKat (API 19), so older releases get the other
        // flags alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_data_loader);
        progressBar = (ProgressBar) findViewById(R.id.loaderProgressBar);
        generation_string = (TextView) findViewById(R.id.loaderText);
    }

    /**
     * Static, so it keeps no reference to the screen that started it and reaches the views only
     * through the static fields.
     */
    private static class backgroundGenerator extends AsyncTask<Void, Void, Void>
    {
        /**
         * Built with the task, which onStart creates on the main thread, so every posted Runnable
         * runs on the main thread where views may be changed.
         */
        private final Handler handler = new Handler();
        /**
         * Supplies the pauses between stages, each 0 to 999 ms.
         */
        private final Random rand = new Random();
        @Override
        protected Void doInBackground(Void... params)
        {
            return generateData(params);
        }

        /**
         * Each stage posts one +1 step per pass, sleeps, then re-reads the bar; because steps land
         * asynchronously, a stage ends once the main thread has applied enough of them. At 100 ms
         * per step, 0 to 25 takes about 2.5 s.
         */
        protected Void generateData(Void... params)
        {
            progressBar.setProgress(0);
            while(progressBar.getProgress() < 25)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.incrementProgressBy(1);
                    }
                });

                try { Thread.sleep(100); }
                catch (Exception e)
                { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }
            }

            try { Thread.sleep(rand.nextInt(1000)); }
            catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    generation_string.setText(R.string.loaderText2);
                }
            });

            while(progressBar.getProgress() < 30)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.incrementProgressBy(1);
                    }
                });

                try { Thread.sleep(100); }
                catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }
            }

            try { Thread.sleep(rand.nextInt(1000)); }
            catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    generation_string.setText(R.string.loaderText3);
                }
            });

            while(progressBar.getProgress() < 35)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.incrementProgressBy(1);
                    }
                });

                try { Thread.sleep(100); }
                catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }
            }

            try { Thread.sleep(rand.nextInt(1000)); }
            catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    generation_string.setText(R.string.loaderText4);
                }
            });

            // Needs both the bar at 75 and GlobalState.ca set, with passes 500 ms apart. Once ca
            // is set the bar is pushed to 75, so a bar at 40 jumps to 75 in that pass; if the bar
            // reaches 75 first, the loop only polls until ca appears.
            while((progressBar.getProgress() < 75) || (GlobalState.ca == null))
            {
                if(progressBar.getProgress() < 75)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.incrementProgressBy(1);
                        }
                    });

                if(GlobalState.ca != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setProgress(75);
                        }
                    });

                try { Thread.sleep(500); }
                catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }
            }

            try { Thread.sleep(rand.nextInt(1000)); }
            catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    generation_string.setText(R.string.loaderText5);
                }
            });

            // From 75 this is 25 steps, about 2.5 s.
            while(progressBar.getProgress() < 100)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.incrementProgressBy(1);
                    }
                });

                try { Thread.sleep(100); }
                catch (Exception e) { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }
            }

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    generation_string.setText(R.string.loaderComplete);
                }
            });

            // Leaves the completion message up for 0 to 999 ms before onPostExecute runs.
            try { Thread.sleep(rand.nextInt(1000)); }
            catch (Exception e)
            { Log.e(TAG, "Exception while updating progress bar: " + e.getMessage()); }

            return null;
        }

        /**
         * Runs on the main thread via onPostExecute. The flag is set first, so a later onStart
         * goes to doneLoading without waiting on a task.
         */
        protected void finishLoading(Void result)
        {
            GlobalState.generator_done = true;
            doneLoading();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            finishLoading(result);
        }
    }

    /**
     * Relies on the static instance, so onCreate must have run; finishing it drops the loading
     * screen once the tutorial opens.
     */
    public static void doneLoading()
    {
        Intent newIntent = new Intent(instance.getBaseContext(), IntroHaystackActivity.class);
        instance.startActivity(newIntent);
        instance.finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Nothing here resets generator_running, so a recreated screen does not start a second
        // task; it shows the running task's updates through the static views.
        if(!GlobalState.generator_running)
        {
            backgroundGenerator generator = new backgroundGenerator();
            generator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            GlobalState.generator_running = true;
        }
        // A screen started after the task finished waits 1 s on the main thread, then leaves.
        if(GlobalState.generator_done)
        {
            try { Thread.sleep(1000); }
            catch (Exception e) { Log.e(TAG, "Error in data generator"); }
            doneLoading();
        }

        // Runs on every start, so reaching this screen clears FIRST_BOOT; apply writes
        // asynchronously.
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        pref.putBoolean("FIRST_BOOT", Boolean.FALSE);
        pref.apply();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The system can clear these flags, so they are reapplied each time the window regains
        // focus.
        if(hasFocus)
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
