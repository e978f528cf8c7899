/*
 * Tests trackDetails end to end. Each test writes a zipped track into the app's files directory,
 * signs up on the portal so credentials are saved, and opens the track by tapping Logg's first
 * row. It then checks the file details, the map, upload and delete. setUp sets the welcome flag to
 * false so that Logg lists tracks instead of starting onboarding.
 */
package au.com.obvoria.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class TrackDetailsTest {
    private Portal portal;
    private File track;

    @Before
    public void setUp() throws Exception {
        portal = Portal.start("stubs/portal/portal.p12");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RuntimeEnvironment.getApplication().getSharedPreferences(OnboardingActivity.PREFS_NAME, 0).edit().putBoolean("mmwelcomescreen", false).commit();
        // Four fixes about 11 m apart, with a 111 m jump before the last, a short line and a stray one.
        track = track("track1.zip", "$GPRMI,-33.8600,151.2000,1,2,3,4,5", "$GPRMI,-33.8601,151.2000,1,2,3,4,5",
                "$GPRMI,1,2", "$GPRMC,-33.9,151.3,1,2,3,4,5", "$GPRMI,-33.8602,151.2000,1,2,3,4,5",
                "$GPRMI,-33.8612,151.2000,1,2,3,4,5", "$GPRMI,-33.8613,151.2000,1,2,3,4,5");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * Joins the lines with newlines into a data.mm entry of a zip with the given name, replacing
     * any file of that name. Closing the stream finishes the zip so that it can be read.
     */
    private File track(String name, String... lines) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("data.mm"));
            zip.write(String.join("\n", lines).getBytes());
        }
        return file;
    }

    private void signUp(String password) {
        SignUpInActivity signUp = Robolectric.buildActivity(SignUpInActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.txtREmail)).setText("ann@example.com");
        ((EditText) signUp.findViewById(R.id.txtRPassword)).setText("Rowing123");
        ((EditText) signUp.findViewById(R.id.txtRCPassword)).setText("Rowing123");
        ((EditText) signUp.findViewById(R.id.txtRFirstName)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.txtRLastName)).setText("Rower");
        signUp.findViewById(R.id.btnRegister).performClick();
        shadowOf(signUp.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(signUp).edit().putString("obvoria_password", password).commit();
    }

    /** Opens the first track that Logg lists, as a tap on it does. */
    private trackDetails openFromLogg(Logg logg) {
        ((ListView) logg.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The tap's intent carries detailsFile, and building trackDetails from it mirrors what
        // Android would start.
        Intent details = shadowOf(logg).getNextStartedActivity();
        return Robolectric.buildActivity(trackDetails.class, details).setup().get();
    }

    private String text(trackDetails activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTrackAndItsDistanceOnTheMap() {
        signUp("Rowing123");
        trackDetails activity = openFromLogg(Robolectric.buildActivity(Logg.class).setup().get());

        assertEquals("track1.zip", text(activity, R.id.txtFileName));
        // Integer division gives whole kilobytes, so a 900-byte zip would show "0 kb". trim allows
        // for whitespace around the text.
        assertEquals(track.length() / 1024 + " kb", text(activity, R.id.txtFileSize).trim());
        // 33.28m is three steps of about 11.09 m each, so the 111 m jump before the last fix adds
        // nothing to the distance.
        assertEquals("33.28m", text(activity, R.id.txtFileDistance));
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Five points: the short line and the $GPRMC line are dropped, but the fix after the jump
        // is still drawn.
        assertEquals(5, map.polylines.get(0).getPoints().size());
        // The camera is fitted to the drawn points, so its bounds run from the last fix in the
        // south to the first fix in the north.
        assertEquals(-33.8613, map.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(-33.8600, map.camera.bounds.northeast.latitude, 1e-9);
    }

    @Test
    public void distanceOverOneKilometreShowsInKm() throws Exception {
        String[] lines = new String[51];
        for (int i = 0; i < lines.length; i++) {
            // Fifty-one fixes 0.0002 degrees of latitude apart give fifty steps of about 22.2 m,
            // roughly 1.11 km in all, which is enough to switch the display to km.
            lines[i] = "$GPRMI," + (-33.86 - i * 0.0002) + ",151.2,1,2,3,4,5";
        }
        // Overwrites the track1.zip written in setUp.
        track("track1.zip", lines);
        signUp("Rowing123");
        trackDetails activity = openFromLogg(Robolectric.buildActivity(Logg.class).setup().get());
        assertEquals("1.11km", text(activity, R.id.txtFileDistance));
    }

    @Test
    public void trackWithoutDataShowsNothingOfTheTrackBefore() throws Exception {
        signUp("Rowing123");
        openFromLogg(Robolectric.buildActivity(Logg.class).setup().get());
        // Replaces the same file with a zip that has no data.mm entry, after a first open has
        // already shown the original track.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(track))) {
            zip.putNextEntry(new ZipEntry("notes.txt"));
        }
        // An empty distance shows that the second screen does not carry over the first screen's
        // result.
        trackDetails activity = openFromLogg(Robolectric.buildActivity(Logg.class).setup().get());
        assertEquals("", text(activity, R.id.txtFileDistance));
    }

    @Test
    public void uploadSendsTheTrackToThePortal() throws Exception {
        signUp("Rowing123");
        trackDetails activity = openFromLogg(Robolectric.buildActivity(Logg.class).setup().get());
        activity.findViewById(R.id.btnMM).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Upload complete.", ShadowToast.getTextOfLatestToast());
        // The portal keys each file by user and uploaded file name, and the stored bytes must
        // match the zip on disk exactly.
        assertArrayEquals(Files.readAllBytes(track.toPath()), portal.files.get("ann@example.com/track1.zip"));
    }

    @Test
    public void uploadWithAWrongSavedPasswordShowsTheLoginFailure() {
        signUp("Wrong1234");
        trackDetails activity = openFromLogg(Robolectric.buildActivity(Logg.class).setup().get());
        activity.findViewById(R.id.btnMM).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The leading space is part of the expected message.
        assertEquals(" Failed to login to the ObvoRia Portal (wrong username or password?)", ShadowToast.getTextOfLatestToast());
        // Nothing was stored, so the failed login stopped the upload.
        assertEquals(0, portal.files.size());
    }

    @Test
    public void uploadIsDisabledWithoutSavedCredentials() {
        // Built directly with no sign-up, so the default preferences hold no credentials.
        Intent details = new Intent().putExtra("detailsFile", "track1.zip");
        trackDetails activity = Robolectric.buildActivity(trackDetails.class, details).setup().get();
        assertFalse(activity.findViewById(R.id.btnMM).isEnabled());
    }

    @Test
    public void deleteAnsweredYesRemovesTheTrackFromLogg() {
        signUp("Rowing123");
        ActivityController<Logg> logg = Robolectric.buildActivity(Logg.class).setup();
        trackDetails activity = openFromLogg(logg.get());
        activity.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(track.exists());
        // Pausing and resuming reruns Logg's onResume, which rebuilds the list from disk.
        logg.pause().resume();
        assertEquals(0, logg.get().getListAdapter().getCount());
    }
}
