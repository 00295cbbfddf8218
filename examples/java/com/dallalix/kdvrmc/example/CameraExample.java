package com.dallalix.kdvrmc.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;

import com.dallalix.kdvrmc.DeviceTestRunner;
import com.dallalix.kdvrmc.ShadowKeysCameraCharacteristics;
import com.dallalix.kdvrmc.VideoCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An app opening a camera through kdvrmc, run on Robolectric as the Android host:
 * {@code mvn -q -B test -Pexample}.
 */
@RunWith(DeviceTestRunner.class)
@Config(shadows = ShadowKeysCameraCharacteristics.class)
public class CameraExample {
    static {
        System.loadLibrary("kdvrmc");
    }

    @Test
    public void openTheBackCamera() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();

        // The host's part: the device has one back camera, and the user granted CAMERA.
        ShadowKeysCameraCharacteristics.addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // The app.
        VideoCapture capture = new VideoCapture(app);
        for (String id : capture.getCameraList()) {
            int facing = VideoCapture.getCameraFeature(app, id, VideoCapture.KDVRMC_CAMERA_FEAT_FACING);
            int quarterTurns = VideoCapture.getCameraFeature(app, id, VideoCapture.KDVRMC_CAMERA_FEAT_ORIENTATION);
            System.out.printf("camera %s: facing %s, orientation %d degrees%n", id,
                    facing == VideoCapture.KDVRMC_CAMERA_FACING_FRONT ? "front" : "back", quarterTurns * 90);
        }
        VideoCapture.CaptureParam param = new VideoCapture.CaptureParam();
        param.width = 1280;
        param.height = 720;
        param.max_fps = 30;
        capture.openCamera("0", param, (id, frame) -> { }, null);
        System.out.printf("camera 0 opened at %dx%d, %d fps%n", param.width, param.height, param.max_fps);
        Thread.sleep(500); // the camera opens and runs on the capture thread meanwhile
        capture.closeCamera();
        System.out.println("camera 0 closed");
    }
}
