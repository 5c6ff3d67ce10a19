/* Stand-in for Firebase JobDispatcher's JobParameters (library not served): the tag of the job being run. */
package com.firebase.jobdispatcher;

public final class JobParameters {
    final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }
}
