/*
 * Copies camera availability into the static ScreensaverScheduler.suppressed flag: true when any
 * camera becomes unavailable, false when any becomes available, with the latest event from any
 * camera ID winning.
 */
package app.util;

import android.hardware.camera2.CameraManager;

import app.action.ScreensaverScheduler;

public class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
    public CameraAvailabilityCallback(){ super();};

    @Override
    public void onCameraAvailable(String cameraId) {
        super.onCameraAvailable(cameraId);
        ScreensaverScheduler.suppressed = false;
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        super.onCameraUnavailable(cameraId);
        ScreensaverScheduler.suppressed = true;
    }

}
