/*
 * Shows onboarding screen four, the last page. Each time its view is created it logs a view event
 * to TelemetryClient and to Intercom, and it relies on OnboardingActivity having started telemetry
 * first.
 */
package au.com.obvoria.logger;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.microsoft.applicationinsights.library.TelemetryClient;

import io.intercom.android.sdk.Intercom;

public class OnboardingFragment4 extends Fragment {
    private TelemetryClient client;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        client = TelemetryClient.getInstance();
        client.trackEvent("Android Onboarding screen 4");
        Intercom.client().logEvent("Android Onboarding screen 4");
        // attachToRoot is false because the pager adds the returned view itself.
        return inflater.inflate(R.layout.onboarding_screen4, container, false);
    }
}
