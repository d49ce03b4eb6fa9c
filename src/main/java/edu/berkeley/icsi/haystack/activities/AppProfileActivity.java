package edu.berkeley.icsi.haystack.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.appprofiletab.AppProfileFlowsTab;
import edu.berkeley.icsi.haystack.arrayadapters.AppProfilePagerAdapter;
import edu.berkeley.icsi.haystack.arrayadapters.FlowListDomainCloseListener;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import java.util.List;

/**
 * Profile screen for one app, with tabs in a ViewPager. It implements FlowListDomainCloseListener
 * so that a closed domain dialog can refresh the flows tab.
 */
public class AppProfileActivity extends AppCompatActivity implements FlowListDomainCloseListener{

    public static final String APP_NAME = "APPNAME";
    public static final String PACKAGE_NAME = "PACKAGENAME";
    public static final String APP_CATEGORY = "APPCATEGORY";
    /**
     * These static fields are overwritten on every onCreate from the intent extras, so they always
     * describe the most recently opened profile.
     */
    public static String appName = "";
    public static String packageName = "";
    public static int appCategory = -1;
    private ViewPager mViewPager;
    private PagerAdapter mAppProfilePagerAdapter;
    private static final String TAG = "HS_APPFRAGMENT.Act";
    private static final Boolean DEBUG = false;

    @Override
    public void handleDialogClose() {
        // Refresh domain listview to show any blocking status changes
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        // This visits every attached fragment. listAdapter is static, so it is notified once for
        // each matching AppProfileFlowsTab instance.
        for (Fragment fragment: allFragments) {
            if (fragment instanceof AppProfileFlowsTab) {
                AppProfileFlowsTab.listAdapter.notifyDataSetChanged();
                ((AppProfileFlowsTab) fragment).checkBlockingStatus();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appprofile_main);
        if(DEBUG) Log.i(TAG, "Opening activity");

        // Get app name, package and category passed in the intent
        appName = getIntent().getStringExtra(APP_NAME);
        packageName = getIntent().getStringExtra(PACKAGE_NAME);
        appCategory = getIntent().getIntExtra(APP_CATEGORY, -1);

        ActionBar ab = getSupportActionBar();
        // The real icon goes into the header button. The action bar only gets a transparent
        // placeholder.
        Drawable appIcon = PackageNameUtils.getAppIcon(packageName, getBaseContext());
        ab.setIcon(new ColorDrawable(Color.TRANSPARENT));
        ab.setTitle(getString(R.string.back));

        //Enable home button if the SDK is recent
        ab.setDisplayShowHomeEnabled(true);
        // The custom back arrow is set only on API 18 and above.
        if (Build.VERSION.SDK_INT > 17) {
            ab.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        }

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.appProfileTabLayout);
        mViewPager = (ViewPager) findViewById(R.id.appProfilePager);
        // Keep the other tabs loaded off screen
        mViewPager.setOffscreenPageLimit(3);

        mAppProfilePagerAdapter = new AppProfilePagerAdapter(getSupportFragmentManager(), getApplicationContext());
        mViewPager.setAdapter(mAppProfilePagerAdapter);
        // This must come after setAdapter so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(mViewPager);

        ImageButton appIconView = (ImageButton) findViewById(R.id.appIcon);
        appIconView.setImageDrawable(appIcon);

        TextView appNameView = (TextView) findViewById(R.id.appName);
        appNameView.setText(appName);

        TextView appCategoryView = (TextView) findViewById(R.id.appCategory);
        // The label is looked up from packageName; appCategory is not used here.
        appCategoryView.setText(PackageNameUtils.getAppCategory(getBaseContext(), packageName));

    }

    public class APP_CATEGORY {}

}
