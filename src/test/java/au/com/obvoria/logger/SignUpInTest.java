/*
 * Exercises SignUpInActivity against the portal started before each test and stopped after it.
 * AsyncTask work runs inline, so one click plus one looper idle completes the whole request. A
 * successful sign-up or sign-in must save the email and password and start Logg. Portal refusals,
 * no network and failing field checks must show a toast or a field error and save nothing.
 */
package au.com.obvoria.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class SignUpInTest {
    private Portal portal;
    private SignUpInActivity activity;

    @Before
    public void setUp() throws Exception {
        portal = Portal.start("stubs/portal/portal.p12");
        // Runs each AsyncTask body on the calling thread. Without this, the request would still be
        // pending when the assertions read preferences and toasts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(SignUpInActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private void fill(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void register(String email, String password, String confirm) {
        activity.findViewById(R.id.showSignup).performClick();
        fill(R.id.txtREmail, email);
        fill(R.id.txtRPassword, password);
        fill(R.id.txtRCPassword, confirm);
        fill(R.id.txtRFirstName, "Ann");
        fill(R.id.txtRLastName, "Rower");
        activity.findViewById(R.id.btnRegister).performClick();
        // Delivers the task result posted to the main looper, so toasts, saved preferences and
        // started activities exist before anything is asserted.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void login(String email, String password) {
        activity.findViewById(R.id.showLogin).performClick();
        fill(R.id.txtUsername, email);
        fill(R.id.txtPassword, password);
        activity.findViewById(R.id.btnLogin).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private void assertSavedAndOpensLogg(String email, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(email, prefs.getString("obvoria_username", null));
        assertEquals(password, prefs.getString("obvoria_password", null));
        assertEquals(Logg.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Registers ann@example.com, then starts again as a phone that has not saved it. */
    private void signedUpElsewhere() {
        // Calls the sign-up test as a helper so the account exists on the portal. Its own
        // assertions run here as well.
        signUpSavesTheAccountAndOpensLogg();
        activity = Robolectric.buildActivity(SignUpInActivity.class).setup().get();
        // commit writes synchronously, so the cleared credentials hold before the next form is
        // filled.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
    }

    @Test
    public void signUpSavesTheAccountAndOpensLogg() {
        register("ann@example.com", "Rowing123", "Rowing123");
        assertSavedAndOpensLogg("ann@example.com", "Rowing123");
    }

    @Test
    public void signInSavesTheAccountAndOpensLogg() {
        signedUpElsewhere();
        login("ann@example.com", "Rowing123");
        assertSavedAndOpensLogg("ann@example.com", "Rowing123");
    }

    @Test
    public void portalRefusalsShowItsMessageAndSaveNothing() {
        signedUpElsewhere();

        register("ann@example.com", "Rowing456", "Rowing456");
        assertEquals("Failed to create an account, That email is already taken.", ShadowToast.getTextOfLatestToast());
        login("ann@example.com", "Wrong1234");
        assertEquals("Failed to login, The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
        // Nothing is saved, because the only successful sign-up happened before signedUpElsewhere
        // cleared the preferences.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("obvoria_username", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineSignInAndSignUpFailAndSaveNothing() {
        // A null active network gives the activity's no-internet message for both forms.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login("ann@example.com", "Rowing123");
        assertEquals("Failed to login, no internet access found!", ShadowToast.getTextOfLatestToast());
        register("ann@example.com", "Rowing123", "Rowing123");
        assertEquals("Failed to create an account, no internet access found!", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("obvoria_username", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fieldChecksSetErrorsAndSendNothing() {
        // Each call breaks one check in turn: an empty email, a password the activity rejects, and
        // a confirmation that differs in its last character. No toast appears, so no request
        // result was ever reported.
        register("", "Rowing123", "Rowing123");
        assertEquals("email name is required!", ((EditText) activity.findViewById(R.id.txtREmail)).getError());
        register("ann@example.com", "rowing", "rowing");
        assertTrue(((EditText) activity.findViewById(R.id.txtRPassword)).getError().toString().startsWith("Invalid password"));
        register("ann@example.com", "Rowing123", "Rowing124");
        assertEquals("Confirm password must match password!", ((EditText) activity.findViewById(R.id.txtRCPassword)).getError());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
