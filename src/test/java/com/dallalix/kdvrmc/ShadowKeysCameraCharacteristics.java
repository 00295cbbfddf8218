package com.dallalix.kdvrmc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Range;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;

/**
 * The device's part in tests: its cameras, and the request and result keys a camera offers.
 * Robolectric's own characteristics can't list those keys (its key lookup fails on them).
 */
@Implements(CameraCharacteristics.class)
public class ShadowKeysCameraCharacteristics extends ShadowCameraCharacteristics {
    /**
     * Adds a camera to the device: YUV 420 at 640x480 and 1280x720, fps ranges [15,30] and
     * [30,30], sensor orientation 90, a flash on back cameras.
     */
    public static void addCamera(Context context, String id, int facing) {
        CameraCharacteristics caps = newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(caps);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, caps);
    }

    @Implementation
    protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        return List.of(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
    }

    @Implementation
    protected List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        return List.of(CaptureResult.SENSOR_TIMESTAMP);
    }
}
