/*
 * Drives VideoCapture against the simulated device. setUpCameras registers two camera2 cameras and
 * grants the camera permission. Tests run the capture's looper by hand with idle, and reach the
 * device, reader and images through private fields by reflection. onFrame records each frame's
 * camera id, timestamp and packed size so they can be compared as lists. The legacy test uses
 * ShadowLockingCamera to have a camera held by another client while the list is built.
 */
package com.dallalix.kdvrmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(DeviceTestRunner.class)
@Config(shadows = {ShadowPlanesImageReader.class, ShadowKeysCameraCharacteristics.class,
        VideoCaptureTest.ShadowLockingCamera.class})
public class VideoCaptureTest {
    static {
        System.loadLibrary("kdvrmc");
    }

    private Application app;
    // JUnit makes a new instance for each test method, so these lists start empty in every test,
    // and onFrame appends to all four in step.
    private final List<String> ids = new ArrayList<>();
    private final List<VideoFrame> frames = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final List<Integer> sizes = new ArrayList<>();

    private void onFrame(String id, VideoFrame frame) {
        ids.add(id);
        frames.add(frame);
        times.add(frame.getTimestampMs());
        // Width and height are packed into one int: 1280x720 gives 12800720. The packing stays
        // unambiguous while the height is under 10000.
        sizes.add(frame.getWidth() * 10000 + frame.getHeight());
    }

    /** The host's part: a back camera "0" and a front camera "1". */
    @Before
    public void setUpCameras() {
        app = RuntimeEnvironment.getApplication();
        ShadowKeysCameraCharacteristics.addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        ShadowKeysCameraCharacteristics.addCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private static VideoCapture.CaptureParam param(int width, int height, int fps) {
        VideoCapture.CaptureParam param = new VideoCapture.CaptureParam();
        param.width = width;
        param.height = height;
        param.max_fps = fps;
        return param;
    }

    private static void idle(VideoCapture.VideoCaptureImpl impl) {
        // idle runs each task already queued on the looper behind the capture's mLoop handler, so
        // work posted there has finished before the next assertion.
        Handler loop = ReflectionHelpers.getField(impl, "mLoop");
        shadowOf(loop.getLooper()).idle();
    }

    /** The device's part: a legacy camera opens for one client at a time. */
    @Implements(Camera.class)
    public static class ShadowLockingCamera extends ShadowCamera {
        /**
         * The set is static, so an id stays held across Camera instances until release removes it;
         * Set.add returning false marks a second open of the same id.
         */
        private static final Set<Integer> held = new HashSet<>();

        @Implementation
        protected static Camera open(int id) {
            if (!held.add(id)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        @Override
        protected void release() {
            // The id is freed before the real release, so the same id can be opened again, which
            // the legacy test relies on after camera 1 is released.
            held.remove((Integer) ReflectionHelpers.getField(this, "id"));
            super.release();
        }
    }

    @Test
    public void listsCamerasAndTheirFeatures() {
        // a new process, whose camera "2" lacks details that are only logged
        ReflectionHelpers.setStaticField(VideoCapture_21.class, "m_camlist", null);
        CameraCharacteristics bare = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadow.<ShadowCameraCharacteristics>extract(bare).set(CameraCharacteristics.LENS_FACING,
                CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("2", bare);
        VideoCapture capture = new VideoCapture(app);
        assertArrayEquals(new String[] {"0", "1", "2"}, capture.getCameraList());
        // Facing is reported as 0 for back and 1 for front. Orientation 90 comes back as 1, and
        // 270 gives 3 in the legacy test, so it is counted in quarter turns.
        assertEquals(0, VideoCapture.getCameraFeature(app, "0", VideoCapture.KDVRMC_CAMERA_FEAT_FACING));
        assertEquals(1, VideoCapture.getCameraFeature(app, "1", VideoCapture.KDVRMC_CAMERA_FEAT_FACING));
        assertEquals(1, VideoCapture.getCameraFeature(app, "0", VideoCapture.KDVRMC_CAMERA_FEAT_ORIENTATION));
        // An unknown feature number gives KDVRMC_ERROR_UNSUPPORTED, while a null camera id gives
        // KDVRMC_ERROR_INVALID_PARAM.
        assertEquals(Helper.KDVRMC_ERROR_UNSUPPORTED, VideoCapture.getCameraFeature(app, "0", 9));
        assertEquals(Helper.KDVRMC_ERROR_INVALID_PARAM, VideoCapture.getCameraFeature(app, null, 1));
    }

    @Test
    public void opensDeliversAndCloses() {
        VideoCapture capture = new VideoCapture(app);
        VideoCapture.CaptureParam param = param(1280, 720, 30);
        // Camera 0 offers 1280x720 at 30 fps, so the parameters come back as given.
        capture.openCamera("0", param, this::onFrame, null);
        assertEquals(1280, param.width);
        assertEquals(720, param.height);
        assertEquals(30, param.max_fps);

        VideoCapture.VideoCaptureImpl impl = ReflectionHelpers.getField(capture, "mImpl");
        idle(impl);
        CameraDevice camera = ReflectionHelpers.getField(impl, "mCamera");
        ImageReader reader = ReflectionHelpers.getField(impl, "mReader");
        // The Image timestamp is in nanoseconds: 1_500_000_000 ns shows up as 1500 in times, which
        // holds milliseconds.
        TestImage picture = TestImage.yuv(ImageFormat.YUV_420_888, 1280, 720, 1_500_000_000L, 1280, 2);
        ShadowPlanesImageReader.of(reader).deliver(picture);
        // deliver posts onImageAvailable to the listener's executor, and this idle lets it run
        // before the asserts.
        idle(impl);
        assertEquals(List.of("0"), ids);
        assertEquals(List.of(1500L), times);
        assertEquals(List.of(1280 * 10000 + 720), sizes);
        assertTrue(picture.closed);

        capture.closeCamera();
        assertTrue(ReflectionHelpers.getField(Shadow.extract(camera), "closed"));
        assertTrue(ShadowPlanesImageReader.of(reader).closed);

        // closed before the device has opened: the device is closed once it opens
        capture.openCamera("0", param, this::onFrame, null);
        capture.closeCamera();
        // Running the looper lets the pending open finish; the capture then closes that device and
        // keeps no reference to it.
        idle(impl);
        assertNull(ReflectionHelpers.getField(impl, "mCamera"));
        // lastDevice is the device most recently opened through the shadow camera manager, here
        // the one produced by the second open.
        CameraDevice late = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertTrue(ReflectionHelpers.getField(Shadow.extract(late), "closed"));
    }

    @Test
    public void unknownIdOrNoPermissionOpensNothing() {
        VideoCapture capture = new VideoCapture(app);
        VideoCapture.CaptureParam param = param(640, 480, 15);
        // Id "7" is not among the cameras: the parameters are left as given, and no camera id is
        // recorded.
        capture.openCamera("7", param, this::onFrame, null);
        assertEquals(640, param.width);
        assertEquals(15, param.max_fps);
        VideoCapture.VideoCaptureImpl impl = ReflectionHelpers.getField(capture, "mImpl");
        assertNull(ReflectionHelpers.getField(impl, "mCameraId"));

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        capture.openCamera("0", param, this::onFrame, null);
        idle(impl);
        assertNull(ReflectionHelpers.getField(impl, "mCamera"));
        assertEquals(640, param.width);

        // a device below API 19 has no capture: opening does nothing
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten for this one construction and restored in finally, so later tests
        // see the real level. The test passes if no exception is thrown.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            new VideoCapture(app).openCamera("0", param, this::onFrame, null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void legacyCameraDeliversNv21PreviewBuffers() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        // another app holds camera 1 while the list is first built
        Camera other = Camera.open(1);
        // While camera 1 is held elsewhere, ShadowLockingCamera makes its open fail, so the first
        // list has only "0".
        VideoCapture_19 capture = new VideoCapture_19(app);
        assertArrayEquals(new String[] {"0"}, VideoCapture_19.getCameraList(app));
        other.release();
        // After release, the list includes "1", so a camera that is busy during one call is not
        // left out of later ones.
        assertArrayEquals(new String[] {"0", "1"}, VideoCapture_19.getCameraList(app));
        assertEquals(3, VideoCapture_19.getCameraFeature(app, "1", VideoCapture.KDVRMC_CAMERA_FEAT_ORIENTATION));
        capture.setFrameListener(this::onFrame);
        VideoCapture.CaptureParam param = param(1280, 720, 25);
        // 1280x720 is larger than either preview size, and 25 fps lies between 15 and 30. The open
        // settles on the larger size and the higher rate.
        capture.openCamera("1", param, null);
        // the host's preview sizes are 320x240 and 640x480, its rates 10, 15 and 30
        assertEquals(640, param.width);
        assertEquals(480, param.height);
        assertEquals(30, param.max_fps);

        Camera camera = ReflectionHelpers.getField(capture, "m_camera");
        // 640*480*3/2 = 460800 bytes: a full Y plane plus NV21's interleaved chroma.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals(List.of("1"), ids);
        assertEquals(List.of(640 * 10000 + 480), sizes);
        List<byte[]> queued = shadowOf(camera).getAddedCallbackBuffers();
        // The delivered array is handed back with addCallbackBuffer, so the same buffer is reused
        // for later previews.
        assertSame(nv21, queued.get(queued.size() - 1));
        capture.closeCamera();
        assertTrue(shadowOf(camera).isReleased());

        // a preview whose texture is not yet available fails the open and leaves the camera free
        assertThrows(RuntimeException.class, () -> capture.openCamera("1", param, new TextureView(app)));
        // This open succeeds only if the failed open released camera 1, since ShadowLockingCamera
        // would otherwise refuse the id.
        capture.openCamera("1", param, null);
        capture.closeCamera();
    }
}
