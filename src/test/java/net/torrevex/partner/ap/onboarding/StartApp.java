/*
 * Boots the app under Robolectric the way a device launch would and prints what the first screen
 * shows. After StandIn.point(), it gives the emulated telephony service a device id, resolves the
 * package's launcher intent to an activity class, builds that activity through setup(), and drains
 * the main looper. It then walks the window's view tree with texts(), which hands each visible
 * text or hint to line() to append one labelled row, and prints the result.
 */
package net.torrevex.partner.ap.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.torrevex.partner.ap.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (scripts/start.sh, not part of the test run): the stand-in server, then the manifest's
 * application and launcher activity as Android starts them; prints the texts of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.point();
        Application app = RuntimeEnvironment.getApplication();
        // The device id is the host's machine id when that file exists, trimmed of surrounding
        // whitespace, and a fixed fallback string otherwise, so repeated runs on one host present
        // the same device.
        String host = Files.exists(Paths.get("/etc/machine-id"))
                ? new String(Files.readAllBytes(Paths.get("/etc/machine-id"))).trim() : "start-device";
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(host);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs work the activity posted during setup, so the printed texts
        // reflect it rather than the bare inflated layout.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder("Started " + app.getClass().getSimpleName() + ", then "
                + activity.getClass().getSimpleName() + " (server " + StandIn.base() + "). First screen:\n");
        texts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void line(View view, CharSequence shown, StringBuilder out) {
        if (shown != null && shown.length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
        }
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped with its whole subtree, since isShown() is false for any view
        // under a non-visible ancestor.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView reports its hint instead, so empty input fields still show what
            // they ask for; line() drops the entry when both are empty.
            line(view, text.getText().length() > 0 ? text.getText() : text.getHint(), out);
        } else if (view instanceof TextInputLayout) {
            line(view, ((TextInputLayout) view).getHint(), out);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
