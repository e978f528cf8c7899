/*
 * Runs a four-page onboarding pager with a tab indicator and skip and next buttons, and starts
 * Application Insights telemetry when created. Both buttons lead to finishOnboarding, which
 * records that onboarding is done and hands over to Logg. A page-change listener keeps the button
 * labels in step with the next handler's last-page check. The background is always set to the
 * first image.
 */
package au.com.obvoria.logger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.gc.materialdesign.views.ButtonFlat;
import com.microsoft.applicationinsights.library.ApplicationInsights;
import com.microsoft.applicationinsights.library.TelemetryClient;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class OnboardingActivity extends FragmentActivity {

    private RelativeLayout layout;
    private ViewPager pager;
    private ButtonFlat skip, next;
    private SmartTabLayout indicator;
    private TelemetryClient client;
    private MmApplication app;

    private String DEBUG_TAG = "au.com.mm";
    private int bgid=R.drawable.bg1jpg;
    public static final String PREFS_NAME = "MMPrefsFile";


    /**
     * Builds a fresh fragment for each position 0 to 3. getCount must stay at 4 to match the
     * switch, since any other position would return null.
     */
    FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new OnboardingFragment1();
                    break;
                case 1:
                    fragment = new OnboardingFragment2();
                    break;
                case 2:
                    fragment = new OnboardingFragment3();
                    break;
                case 3:
                    fragment = new OnboardingFragment4();
                    break;
            }
            return fragment;
        }
        @Override
        public int getCount() {
            return 4;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);

        // client is only assigned below, so each new instance of this activity runs setup and
        // start before getInstance is used.
        if (client == null) {
            ApplicationInsights.setup(getApplicationContext(),  getApplication(), "YOUR_INSTRUMENTATION_KEY");

            ApplicationInsights.start();
        }
        client = TelemetryClient.getInstance();
        client.trackEvent("Android Onboarding main");


        // The cast assumes the application class is MmApplication. It is needed for setBackground
        // below.
        app = (MmApplication) this.getApplication();
        // Portrait orientation only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (SmartTabLayout) findViewById(R.id.indicator);
        skip = (ButtonFlat) findViewById(R.id.skip);
        next = (ButtonFlat) findViewById(R.id.next);
        pager.setAdapter(adapter);
        // The indicator is bound after the adapter is set, so it can read the page count.
        indicator.setViewPager(pager);
        layout = (RelativeLayout) findViewById(R.id.onboarding);

        switch(pager.getCurrentItem())
        {
            case 0: bgid=R.drawable.bg1jpg;
            case 1: bgid=R.drawable.bg2jpg;

            case 2: bgid=R.drawable.bg3jpg;

            case 3: bgid=R.drawable.bg4jpg;
                break;
        }
        // Whatever the switch assigned, the background is reset to the first image before it is
        // applied.
        bgid=R.drawable.bg1jpg;
        app.setBackground(layout,bgid);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishOnboarding();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 3 is the last page because getCount is 4. Here next finishes onboarding
                // instead of advancing, and true animates the scroll on the other pages.
                if (pager.getCurrentItem() == 3) {
                    finishOnboarding();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });

        // The listener is registered on the indicator rather than the pager. On page 3 it hides
        // skip and labels next Done, and any other page restores both, matching the finish branch
        // above.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 3) {
                    skip.setVisibility(View.GONE);
                    next.setText("Done");
                } else {
                    skip.setVisibility(View.VISIBLE);
                    next.setText("Next");
                }
            }
        });
    }
    /**
     * Writes mmwelcomescreen as false into MMPrefsFile using apply, which saves in the background.
     * It then starts Logg and finishes this activity, so it leaves the back stack.
     */
    private void finishOnboarding(){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        settings.edit().putBoolean("mmwelcomescreen", false).apply();
        Intent main = new Intent(OnboardingActivity.this, Logg.class);
        startActivity(main);
        finish();
    }
}
