// Stand-in for the Application Insights telemetry service (not served): logs what it is given.
package com.microsoft.applicationinsights.library;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class ApplicationInsights {

    public static void setup(Context context, Application application, String instrumentationKey) {
        Log.d("ApplicationInsights", "setup " + instrumentationKey);
    }

    public static void start() {
        Log.d("ApplicationInsights", "start");
    }
}
