/*
 * Checks and requests the CAMERA and READ_PHONE_STATE permissions through
 * ContextCompat.checkSelfPermission and ActivityCompat.requestPermissions. Both request methods
 * send the single requestCode fixed at construction, which is 1 by default. The activity's
 * onRequestPermissionsResult must therefore tell the two requests apart by the permissions array
 * rather than by the code.
 */
package net.torrevex.partner.ap.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the runtime permissions the app asks for (camera, phone state).
 */
public class Permission {

    private static final int CAMERA_REQUEST_CODE = 1;

    /**
     * The activity receives the request result, while context is used only for checks.
     */
    private final Activity activity;
    private final Context context;
    private final int requestCode;

    public Permission(Activity activity, Context context) {
        this(activity, context, CAMERA_REQUEST_CODE);
    }

    public Permission(Activity activity, Context context, int requestCode) {
        this.activity = activity;
        this.context = context;
        this.requestCode = requestCode;
    }

    public boolean isCameraPermission() {
        return isGranted(Manifest.permission.CAMERA);
    }

    public void cameraPermission() {
        // The request is asynchronous; the answer arrives in the activity's
        // onRequestPermissionsResult with requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public boolean isPhonePermission() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    public void phonePermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    private boolean isGranted(String permission) {
        // Gives true only for a granted permission; a denied or undeclared one gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
