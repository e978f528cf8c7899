/*
 * Drives the first-run flow under Robolectric. Building Logg with empty preferences starts
 * OnboardingActivity, whose Next button pages through the pager until Done clears the welcome flag
 * and starts Logg again. Logg then sends a user with no saved account on to sign up. A second test
 * steps the mounting-mode spinner through every choice and checks both the stored preference and
 * the shown description.
 */
package au.com.obvoria.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Runs the activity through setup (create, start and resume) and returns the first intent it
     * started, or null when it started none.
     */
    private Intent startedBy(Class<? extends Activity> from, Intent intent) {
        return shadowOf(Robolectric.buildActivity(from, intent).setup().get()).getNextStartedActivity();
    }

    @Test
    public void firstStartWalksOnboardingThenSignUp() {
        Intent onboarding = startedBy(Logg.class, null);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        assertEquals(R.drawable.bg1jpg, shadowOf(activity.findViewById(R.id.onboarding).getBackground()).getCreatedFromResId());
        ButtonFlat skip = activity.findViewById(R.id.skip);
        ButtonFlat next = activity.findViewById(R.id.next);
        // Each Next click should advance exactly one page, so after clicks 1, 2 and 3 the pager
        // shows items 1, 2 and 3. Idling the main looper lets the posted page change settle before
        // the current item is read.
        for (int page = 1; page <= 3; page++) {
            next.performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        }
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals("Done", next.getText().toString());
        next.performClick();

        assertFalse(activity.getSharedPreferences(OnboardingActivity.PREFS_NAME, 0).getBoolean("mmwelcomescreen", true));
        Intent logg = shadowOf(activity).getNextStartedActivity();
        assertEquals(Logg.class.getName(), logg.getComponent().getClassName());
        // Feeding the returned intent back into Logg covers the second branch of its onCreate: the
        // welcome flag is now false, but no username is saved.
        assertEquals(SignUpInActivity.class.getName(), startedBy(Logg.class, logg).getComponent().getClassName());
    }

    @Test
    public void mountingModeStoresEachChoice() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(activity.getMainLooper()).idle();
        Spinner spinner = activity.findViewById(R.id.spinnerMountingMode);
        TextView description = activity.findViewById(R.id.txtMountDesc1);
        String[] modes = {"0", "1", "1", "2"};
        String[] words = {"row", "Cox", "paddle", "flat"};
        // Positions 1 and 2 both expect mode "1", so only the description check ("Cox" versus
        // "paddle") tells those two choices apart.
        for (int position = 3; position >= 0; position--) {
            spinner.setSelection(position);
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(modes[position], PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("prefMountingMode", null));
            assertTrue(description.getText().toString().contains(words[position]));
        }
    }
}
