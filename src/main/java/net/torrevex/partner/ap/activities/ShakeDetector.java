/*
 * Turns accelerometer readings into counted shakes and reports each counted shake, with the
 * running count, to a listener set through setOnShakeListener.
 */
package net.torrevex.partner.ap.activities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener mListener;
    private long mShakeTimestamp;
    private int mShakeCount;

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Acceleration in units of standard gravity
            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float) Math.sqrt(gX*gX + gY*gY + gZ*gZ);

            // Example: at rest z is about 9.81 and gForce is about 1; a reading of 29.4 on z gives
            // about 3.0, which is over 2.7 and counts as a shake.
            if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                // Example: after a shake at 1000 ms, one at 1300 is ignored, one at 1600 raises
                // the count to 2, and one at 5000 resets it first, since 1600 + 3000 < 5000, then
                // raises it to 1.
                final long now = System.currentTimeMillis();
                // Ignore shake events too close to each other (500ms)
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }

                // Reset the shake count after 3 seconds of no shakes
                if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                    mShakeCount = 0;
                }

                mShakeTimestamp = now;
                mShakeCount++;

                mListener.onShake(mShakeCount);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    public interface OnShakeListener {
        public void onShake(int count);
    }
}
