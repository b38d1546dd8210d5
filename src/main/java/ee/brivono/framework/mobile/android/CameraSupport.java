package ee.brivono.framework.mobile.android;

import android.hardware.Camera;

/**
 * Whether the device has a camera to scan with (API 9 and up).
 */
public class CameraSupport {

    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }
}
