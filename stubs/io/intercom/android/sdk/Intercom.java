// Stand-in for the Intercom messaging service (not served): logs the events it is given.
package io.intercom.android.sdk;

import android.util.Log;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();

    public static Intercom client() {
        return CLIENT;
    }

    public void logEvent(String eventName) {
        Log.d("Intercom", "event " + eventName);
    }
}
