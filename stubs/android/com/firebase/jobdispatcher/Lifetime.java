/* Stand-in for Firebase JobDispatcher's Lifetime (library not served): jobs here live in memory until the process ends. */
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;

    private Lifetime() {
    }
}
