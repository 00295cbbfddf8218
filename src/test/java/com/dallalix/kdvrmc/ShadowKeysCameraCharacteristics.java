package com.dallalix.kdvrmc;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;

/**
 * The device's part in tests: the request and result keys a camera offers. Robolectric's own
 * characteristics can't list them (its key lookup fails on them).
 */
@Implements(CameraCharacteristics.class)
public class ShadowKeysCameraCharacteristics extends ShadowCameraCharacteristics {
    @Implementation
    protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        return List.of(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
    }

    @Implementation
    protected List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        return List.of(CaptureResult.SENSOR_TIMESTAMP);
    }
}
