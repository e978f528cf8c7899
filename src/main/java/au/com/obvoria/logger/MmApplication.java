/*
 * Gives every screen one shared call, reached through the application object, that paints a layout
 * with a drawable resource as its background.
 */
package au.com.obvoria.logger;

import android.app.Application;
import android.view.View;

/**
 * The application class. Holds what the screens share, such as setting a page background.
 */
public class MmApplication extends Application {

    public void setBackground(View layout, int bgid) {
        layout.setBackgroundResource(bgid);
    }
}
