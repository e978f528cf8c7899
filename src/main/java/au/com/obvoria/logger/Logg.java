/*
 * Chooses where to start from two preference stores. Once the user is past both checks, the list
 * is built from the names of the plain files in the app's private files directory. The tapped
 * row's name travels to trackDetails as the detailsFile extra.
 */
package au.com.obvoria.logger;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher. Sends a first run to onboarding and a user with no portal account to sign up or
 * in; otherwise lists the recorded track files and opens trackDetails for the one tapped.
 */
public class Logg extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag defaults to true, so a store that was never written sends the user to
        // onboarding. finish() keeps Logg off the back stack behind the started screen.
        if (getSharedPreferences(OnboardingActivity.PREFS_NAME, MODE_PRIVATE).getBoolean("mmwelcomescreen", true)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getString("obvoria_username", "").isEmpty()) {
            startActivity(new Intent(this, SignUpInActivity.class));
            finish();
        }
    }

    // Listed on every resume, so a track deleted in trackDetails is gone on return.
    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<String> tracks = new ArrayList<String>();
        for (File file : getFilesDir().listFiles()) {
            // Subdirectories are left out. Rows follow listFiles order, which File does not sort.
            if (file.isFile()) {
                tracks.add(file.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tracks));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent details = new Intent(this, trackDetails.class);
        details.putExtra("detailsFile", (String) l.getItemAtPosition(position));
        startActivity(details);
    }
}
