package net.torrevex.partner.ap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for what the app and the stand-in server do in the background. */
public final class Await {

    private Await() {
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 30 s (a loaded CI machine is slow). */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() - end < 0);
            Thread.sleep(50);
        }
    }
}
