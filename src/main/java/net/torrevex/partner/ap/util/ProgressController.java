/*
 * Holds at most one modal progress dialog in a static field. Showing a dialog dismisses the
 * previous one first, and dismissing clears the field even when the dialog's window is already
 * gone.
 */
package net.torrevex.partner.ap.util;

import android.app.ProgressDialog;
import android.content.Context;

import net.torrevex.partner.ap.R;

/**
 * The one "please wait" dialog shared by screens that wait for a server reply.
 */
public class ProgressController {

    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context) {
        // Without this, an earlier dialog would stay on screen with nothing left to dismiss it.
        dismissProgressDialog();
        // The dialog is indeterminate with an empty title, and the back key cannot cancel it; the
        // static field keeps the context's dialog alive until it is dismissed.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.login_please_wait), true, false);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                TorrevexLog.i(e.getMessage());
            }
            progressDialog = null;
        }
    }
}
