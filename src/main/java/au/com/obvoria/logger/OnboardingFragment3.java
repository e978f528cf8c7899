/*
 * Onboarding screen three lets the user choose how the phone is mounted. A spinner offers four
 * modes. Each selection writes a code string under prefMountingMode in the default shared
 * preferences and shows a matching description below the spinner. Rowing stores 0, Coxwain and
 * Kayak/DragonBoat both store 1, and Flat stores 2.
 */
package au.com.obvoria.logger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.microsoft.applicationinsights.library.TelemetryClient;

import io.intercom.android.sdk.Intercom;

public class OnboardingFragment3 extends Fragment {
    private Spinner spinnerMountingMode;
    private TextView txtMountDesc;
    private TelemetryClient client;
    private String DEBUG_TAG = "au.com.mm";
    /**
     * Set by the selection listener and read by the posted runnable, so it holds the description
     * of the most recent selection.
     */
    String updateText="";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        client = TelemetryClient.getInstance();
        client.trackEvent("Android Onboarding screen 3");
        Intercom.client().logEvent("Android Onboarding screen 3");
        View v=inflater.inflate(R.layout.onboarding_screen3, container, false);

        spinnerMountingMode = (Spinner) v.findViewById(R.id.spinnerMountingMode);
        txtMountDesc = (TextView) v.findViewById(R.id.txtMountDesc1);

        // The order of these items fixes the positions that the listener branches on, so the array
        // and the branches must change together.
        String[] items = new String[] {"Rowing", "Coxwain", "Kayak/DragonBoat","Flat"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMountingMode.setAdapter(adapter);
        // A Spinner also reports its first selection once laid out, so position 0 is usually
        // written and described when the screen first appears.
        spinnerMountingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.d(DEBUG_TAG, "Dropdown changed");
                if(position == 0)
                {
                    updateText = "Phone mounted so you can see the screen as you row";
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("prefMountingMode", "0");
                    // commit writes synchronously on the calling thread, so the value is saved
                    // before the description updates.
                    editor.commit();
                }
                else if(position == 1)
                {
                    updateText = "Phone mounted so you can see the screen as you Cox";
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("prefMountingMode", "1");
                    editor.commit();
                }
                else if(position == 2)
                {
                    updateText = "Phone mounted so you can see the screen as you paddle";
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    // Position 2 stores the same code as position 1, so later readers of
                    // prefMountingMode cannot tell these two modes apart.
                    editor.putString("prefMountingMode", "1");
                    editor.commit();
                }
                else if(position == 3)
                {
                    updateText = "Phone mounted flat on the bottom of the boat, screen facing towards the sky.";
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("prefMountingMode", "2");
                    editor.commit();
                }
                // The text update goes through the activity's UI thread. Called from the main
                // thread, as spinner callbacks are, it runs at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtMountDesc.setText(updateText);
                    }
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.d(DEBUG_TAG, "Dropdown empty");
            }

        });
        return v;
    }
}
