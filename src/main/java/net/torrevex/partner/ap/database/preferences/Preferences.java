/*
 * Wraps the app's private SharedPreferences file; each getPreferences(Context) call builds a new
 * wrapper around it.
 */
package net.torrevex.partner.ap.database.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own SharedPreferences file (resend queue, last sync time).
 */
public class Preferences {

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and Android returns the same
        // SharedPreferences object for the same name within a process.
        preferences = context.getSharedPreferences("cashewnut_preferences", Context.MODE_PRIVATE);
    }

    public static Preferences getPreferences(Context context) {
        return new Preferences(context);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
