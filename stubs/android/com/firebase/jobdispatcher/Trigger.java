/* Stand-in for Firebase JobDispatcher's Trigger (library not served): an execution window in seconds. */
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
