// Stand-in for the Application Insights telemetry client (not served): logs what it is given.
package com.microsoft.applicationinsights.library;

import android.util.Log;

public class TelemetryClient {
    private static final TelemetryClient INSTANCE = new TelemetryClient();

    public static TelemetryClient getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String eventName) {
        Log.d("TelemetryClient", "event " + eventName);
    }

    public void trackHandledException(Throwable handledException) {
        Log.d("TelemetryClient", "handled exception", handledException);
    }
}
