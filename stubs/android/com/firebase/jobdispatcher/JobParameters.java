/* Stand-in for Firebase JobDispatcher's JobParameters (library not served): the job being run. */
package com.firebase.jobdispatcher;

public final class JobParameters {
}
