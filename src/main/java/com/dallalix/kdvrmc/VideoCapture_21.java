/*
 * Captures camera video through the Camera2 API and passes YUV_420_888 frames to a listener, with
 * optional preview surfaces. openCamera needs the CAMERA permission. It picks the fps range and
 * output size closest to the request, writes them back into the caller's param, and opens the
 * device. Everything after that runs on a private handler thread: onOpened leads to onCameraOpen,
 * then a configured session, then a repeating record request, then readVideoFrame for each image.
 * closeCamera clears the volatile camera id, so a device that opens after the close is shut at
 * once. Static helpers list the camera ids and log their capabilities once per process, and answer
 * facing and orientation queries.
 */
package com.dallalix.kdvrmc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class VideoCapture_21 implements VideoCapture.VideoCaptureImpl {

    private final Context mCtx;
    /**
     * Handler on the "JVCapture" thread; device, session and image-available callbacks are all
     * posted here, so readVideoFrame and onCameraOpen run on this thread.
     */
    private final Handler mLoop;
    private final CameraManager mCameraManager;
    private VideoCapture.FrameListener m_frame_listener;
    /**
     * Two reusable frames filled in turn, so the frame just given to the listener is not
     * overwritten until the image after the next one arrives.
     */
    private VideoFrame[] m_frame_cache;
    /**
     * Slot that the next image fills, always 0 or 1; closeCamera resets it to 0.
     */
    private int m_frame_cidx;

    private Size m_video_size;
    /**
     * Target fps range chosen by openCamera and applied to the capture request in onCameraOpen.
     */
    private Range<Integer> m_fps;
    /**
     * Sensor orientation in degrees, stamped on every frame as its rotation.
     */
    private int mOrientation;

    /**
     * Volatile because closeCamera clears it on the caller's thread while onOpened reads it on the
     * handler thread; null means no open is wanted.
     */
    private volatile String mCameraId;
    /**
     * Either one surface-like object or a List of them, resolved by buildPreviewList once the
     * device is open.
     */
    private Object mPreview;
    private CameraDevice mCamera;
    private CaptureRequest.Builder mReqBuilder;
    private ImageReader mReader;

    public VideoCapture_21(Context ctx) {
        mCtx = ctx;
        HandlerThread thread = new HandlerThread("JVCapture");
        thread.start();
        mLoop = new Handler(thread.getLooper());

        mCameraManager = (CameraManager) mCtx.getSystemService(Context.CAMERA_SERVICE);

        // The frame cache starts at slot 0; the camera list is then fetched so that the device's
        // capabilities are logged when the first instance is built.
        m_frame_cidx = 0;
        m_frame_cache = new VideoFrame[2];
        m_frame_cache[0] = new VideoFrame("JVCapture");
        m_frame_cache[1] = new VideoFrame("JVCapture");

        /**
         * give a call to get camera list, then report them.
         */
        get_camera_list(mCameraManager);
    }

    /**
     * Static cache shared by all instances; null until get_camera_list first runs.
     */
    private static String[] m_camlist;
    private static String[] get_camera_list(CameraManager man) {
        // The list is fetched and logged once per process and then cached. If reading the ids
        // fails, the cache becomes an empty array. That empty result is kept and never retried. A
        // camera whose details can't be logged stays listed.
        if(m_camlist == null) {
            try {
                m_camlist = man.getCameraIdList();
                for(String cam: m_camlist) {
                    try {
                        report_camera(man, cam);
                    } catch (Throwable e) {
                        Log.w(TAG, "report camera-" + cam + " failed: " + e.getMessage());
                    }
                }
            } catch (Throwable e) {
                m_camlist = new String[0];
                Log.w(TAG, "There is no cameras on this device.");
            }
        }
        return m_camlist;
    }

    /**
     * Public entry point; shares the same per-process cache, so it never queries the ids twice.
     */
    public static String[] getCameraList(Context ctx) {
        CameraManager man = (CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
        return get_camera_list(man);
    }

    /**
     * Maps each hardware-level constant value to its field name, built by reflection on first use.
     */
    private static TreeMap<Integer, String> m_camHWLevelMap;
    private static String getCameraHWLevelName(int level) {
        if(m_camHWLevelMap == null) {
            m_camHWLevelMap = new TreeMap<>();
            Class<CameraCharacteristics> cls = CameraCharacteristics.class;
            // Keeps only public static final int fields whose names carry the hardware-level
            // prefix; any field that fails to read is skipped silently.
            for (Field field : cls.getFields()) {
                try {
                    String name = field.getName();
                    int mod = field.getModifiers();
                    if (!int.class.equals(field.getType()) ||
                            !Modifier.isFinal(mod) ||
                            !Modifier.isStatic(mod) ||
                            !Modifier.isPublic(mod) ||
                            !name.startsWith("INFO_SUPPORTED_HARDWARE_LEVEL_")) {
                        continue;
                    }
                    // Static fields are read with a null receiver.
                    m_camHWLevelMap.put(field.getInt(null), name);
                } catch (Throwable e) {}
            }
        }

        String result = m_camHWLevelMap.get(level);
        // Levels with no matching constant give a fixed placeholder name instead of null.
        return result == null? "unkown" : result;
    }
    /**
     * Logs one camera's facing, flash, hardware level, request/result keys, output formats, YUV
     * sizes, fps ranges, orientation and 720p minimum frame duration. Any exception, including a
     * NullPointerException from unboxing a missing characteristic, propagates to get_camera_list,
     * which logs it and moves on.
     */
    private static void report_camera(CameraManager man, String cameraId) throws CameraAccessException{
        StringBuilder desc = new StringBuilder("camera-");
        StringBuilder desc_reqkeys = new StringBuilder();
        StringBuilder desc_reskeys = new StringBuilder();

        desc.append(cameraId).append(':');

        CameraCharacteristics caps = man.getCameraCharacteristics(cameraId);

        List<CaptureRequest.Key<?>> reqkeys = caps.getAvailableCaptureRequestKeys();
        List<CaptureResult.Key<?>> reskeys = caps.getAvailableCaptureResultKeys();
        for(CaptureRequest.Key<?> key : reqkeys) {
            desc_reqkeys.append(key.getName()).append(' ');
        }
        for(CaptureResult.Key<?> key : reskeys) {
            desc_reskeys.append(key.getName()).append(' ');
        }

        StreamConfigurationMap caps_out = caps.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        // Unboxing the facing Integer throws if the key is absent; an unknown facing value just
        // adds nothing to the description.
        int facing = caps.get(CameraCharacteristics.LENS_FACING);
        if(facing == CameraCharacteristics.LENS_FACING_FRONT)
            desc.append(" front-camera");
        else if(facing == CameraCharacteristics.LENS_FACING_BACK)
            desc.append(" back-camera");
        else if(facing == CameraCharacteristics.LENS_FACING_EXTERNAL)
            desc.append(" external-camera");


        if(caps.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            desc.append("(torch)");

        int camlevel = caps.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        desc.append(" with ").append(getCameraHWLevelName(camlevel)).append('.');
        Log.i(TAG, desc.toString());
        Log.i(TAG, "request keys: " + desc_reqkeys.toString());
        Log.i(TAG, "result keys: " + desc_reskeys.toString());


        // output pixel format
        int[] fmts = caps_out.getOutputFormats();
        // Shared separator pattern for the three lists: comma between items and a period after the
        // last, e.g. three formats give "a, b, c."; an empty array leaves only the prefix.
        int count = fmts.length, idx = 0;
        desc = new StringBuilder("supported: ");
        for(int fmt : fmts) {
            desc.append(ColorFormat.getPixelFormatName(fmt));
            if(++idx != count)
                desc.append(", ");
            else
                desc.append('.');
        }
        Log.i(TAG, desc.toString());

        // output sizes for YUV_420_888
        Size[] sizes = caps_out.getOutputSizes(ImageFormat.YUV_420_888);
        desc = new StringBuilder("sizes: ");
        count = sizes.length;
        idx = 0;
        for(Size sz : sizes) {
            desc.append(sz.getWidth()).append('x').append(sz.getHeight());
            if(++idx != count)
                desc.append(", ");
            else
                desc.append('.');
        }
        Log.i(TAG, desc.toString());

        Range<Integer>[] rngs = caps.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        desc = new StringBuilder("fps ranges: ");
        count = rngs.length;
        idx = 0;
        for(Range<Integer> rng : rngs) {
            desc.append(rng.toString());
            if(++idx != count)
                desc.append(", ");
            else
                desc.append('.');
        }
        Log.i(TAG, desc.toString());

        int orient = caps.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Log.d(TAG, "camera orientation: " + orient);

        // Minimum frame duration in nanoseconds for 1280x720 YUV; for example 33333333ns allows at
        // most about 30 fps.
        long min_dur = caps_out.getOutputMinFrameDuration(ImageFormat.YUV_420_888, new Size(1280, 720));
        Log.i(TAG, "min request frame duration for 720p: " + min_dur + "ns");
    }

    /**
     * Returns a facing code, the sensor orientation in quarter turns, or a Helper error code:
     * invalid parameter for a null id, unsupported for other features, generic when the lookup
     * fails.
     */
    public static int getCameraFeature(Context ctx, String cameraId, int feature) {
        if(cameraId == null)
            return Helper.KDVRMC_ERROR_INVALID_PARAM;
        try {
            CameraManager man = (CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics caps = man.getCameraCharacteristics(cameraId);

            // feature 1: face type (1 front, 0 back, 2 external)
            if(feature == VideoCapture.KDVRMC_CAMERA_FEAT_FACING) {
                int facing = caps.get(CameraCharacteristics.LENS_FACING);
                if(facing == CameraCharacteristics.LENS_FACING_FRONT)
                    return VideoCapture.KDVRMC_CAMERA_FACING_FRONT;
                else if(facing == CameraCharacteristics.LENS_FACING_BACK)
                    return VideoCapture.KDVRMC_CAMERA_FACING_BACK;
                else if(facing == CameraCharacteristics.LENS_FACING_EXTERNAL)
                    return VideoCapture.KDVRMC_CAMERA_FACING_EXTERNAL;
                else
                    return facing;
            }
            // feature 2: sensor orientation in quarter turns
            else if(feature == VideoCapture.KDVRMC_CAMERA_FEAT_ORIENTATION) {
                try {
                    int result = caps.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // Degrees to quarter turns, e.g. 270 gives 3 and 90 gives 1.
                    return result / 90;
                } catch (Throwable t) {
                    Log.w(TAG, String.format("get feature %d for 'camera-%s' failed, %s.", feature, cameraId, t.getMessage()));
                    // A failed orientation read falls back to 0 instead of an error code.
                    return 0;
                }
            }
            else {
                return Helper.KDVRMC_ERROR_UNSUPPORTED;
            }
        } catch (Throwable e) {
        Log.w(TAG, String.format("get feature-%d for 'camera-%s' failed, %s.", feature, cameraId, e.getMessage()));
            return Helper.KDVRMC_ERROR_GENERIC;
        }
    }

    /**
     * Returns an index into fps_ranges. With no expectation (0 or less), it takes the highest
     * upper bound and breaks ties by the highest lower bound: [15,30],[30,30],[7,24] gives index
     * 1.
     */
    private int match_fps(Range<Integer>[] fps_ranges, int expect_fps) {
        Range<Integer> fps;
        int i, d_up, d_lo, max_up, max_lo, match_idx = 0;
        if(expect_fps <= 0) {
            max_up = max_lo = 0;
            for(i = 0; i < fps_ranges.length; i++) {
                fps = fps_ranges[i];
                if(fps.getUpper() > max_up) {
                    max_up = fps.getUpper();
                    max_lo = fps.getLower();
                    match_idx = i;
                }
                else if(fps.getUpper() == max_up && fps.getLower() > max_lo) {
                    max_up = fps.getUpper();
                    max_lo = fps.getLower();
                    match_idx = i;
                }
            }
        }
        else {
            // Seeding the distance with expect_fps means a range is taken only if its upper bound
            // is strictly nearer than that; e.g. expect 10 with [15,30],[30,60] (distances 20, 50)
            // keeps index 0.
            d_up = expect_fps;
            d_lo = 0;
            for(i = 0; i < fps_ranges.length; i++) {
                fps = fps_ranges[i];
                int up_dist, lo_dist;
                up_dist = Math.abs(expect_fps - fps.getUpper());
                lo_dist = Math.abs(expect_fps - fps.getLower());
                // Closest upper bound wins and ties go to the closest lower bound: expect 24 with
                // [15,30],[24,24],[7,30] gives distances 6, 0, 6, so index 1.
                if(up_dist < d_up) {
                    d_up = up_dist;
                    d_lo = lo_dist;
                    match_idx = i;
                }
                else if(up_dist == d_up && lo_dist < d_lo) {
                    d_up = up_dist;
                    d_lo = lo_dist;
                    match_idx = i;
                }
            }
        }
        return match_idx;
    }
    /**
     * Returns an index into sizes. With no expected width or height it picks the widest size, and
     * the first one wins a tie; otherwise it scores each size against the expected aspect and
     * area.
     */
    private int match_size(Size[] sizes, int expect_width, int expect_height) {
        int i, match_idx = 0;
        if(expect_width <= 0 || expect_height <= 0) {
            int max = 0;
            for(i = 0; i < sizes.length; i++) {
                if(max < sizes[i].getWidth()) {
                    max = sizes[i].getWidth();
                    match_idx = i;
                }
            }
        }
        else {
            // Products are done in long so that large dimensions can't overflow int.
            long area = (long)expect_width * expect_height, tmp, diff;
            long diff_area = (long)expect_width * expect_height;
            long remain_area = (long)expect_width * expect_height;
            for(i = 0; i < sizes.length; i++) {
                long width, height;
                Size size = sizes[i];
                width = size.getWidth();
                height = size.getHeight();
                // area of the largest expected-aspect rectangle fitting in this size
                if( (tmp = (long)expect_width * height / expect_height) <= width)
                    tmp *= height;
                else {
                    tmp = (long)expect_height * width / expect_width;
                    tmp *= width;
                }
                // Leftover area outside the fitted rectangle, used to break ties; 1440x1080 leaves
                // 1555200-1166400 = 388800.
                long j_area = width * height - tmp;
                // Distance from the expected area; 1166400 against 921600 gives 244800. Like the
                // fps seed, diff_area starts at the full expected area, so a size must beat that
                // to displace index 0.
                diff = Math.abs(tmp - area);
                if(diff < diff_area) {
                    diff_area = diff;
                    match_idx = i;
                    remain_area = j_area;
                }
                else if(diff == diff_area && j_area < remain_area) {
                    diff_area = diff;
                    match_idx = i;
                    remain_area = j_area;
                }
                // A size with the exact aspect and area and no leftover, such as 1280x720 here,
                // can't be beaten, so the scan stops.
                if(diff == 0 && j_area == 0)
                    break;
            }
        }
        return match_idx;
    }

    /**
     * Returns quietly without the CAMERA permission. Any failure here is only printed, and the
     * caller sees nothing but the rewritten param fields.
     */
    @Override
    public void openCamera(String cameraId, VideoCapture.CaptureParam param, Object preview) {
        if(ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "missing permission: CAMERA.");
            return;
        }

        // The id is set before the asynchronous open, so a closeCamera in between can cancel it
        // through onOpened.
        mCameraId = cameraId;
        mPreview = preview;
        try {
            CameraCharacteristics caps = mCameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap caps_out = caps.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Range<Integer>[] rngs = caps.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // The caller's param is updated with the upper bound of the range actually used.
            m_fps = rngs[match_fps(rngs, param.max_fps)];
            param.max_fps = m_fps.getUpper();

            Size[] sizes = caps_out.getOutputSizes(ImageFormat.YUV_420_888);
            // The size is chosen from the YUV_420_888 outputs because that is the ImageReader's
            // format; the chosen width and height are written back to param.
            m_video_size = sizes[match_size(sizes, param.width, param.height)];
            param.width = m_video_size.getWidth();
            param.height = m_video_size.getHeight();

            mOrientation = caps.get(CameraCharacteristics.SENSOR_ORIENTATION);

            Log.i(TAG, String.format("open camera-%s with %dx%d with fps:[%d,%d], orient:%d",
                    cameraId, param.width, param.height,
                    m_fps.getLower(), m_fps.getUpper(), mOrientation));
            // The callback runs on mLoop; onError only logs, and the device stays held.
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // closeCamera came first and cleared the id: the device is closed again.
                    if(mCameraId == null) {
                        camera.close();
                        return;
                    }
                    onCameraOpen(camera);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {

                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    Log.e(TAG, "camera device on error: " + error + ".");
                }
            }, mLoop);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on mLoop after the device opens. It stores the device, builds a record-template request
     * with the chosen fps, and attaches the preview surfaces and an ImageReader. If any step
     * throws, closeCamera releases the device and reader.
     */
    private void onCameraOpen(CameraDevice camera) {
        try {
            mCamera = camera;
            mReqBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mReqBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, m_fps);

            // The reader matches the chosen size and format and holds at most 2 images, so each
            // image must be closed before more can be acquired.
            mReader = ImageReader.newInstance(m_video_size.getWidth(),
                    m_video_size.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            mReader.setOnImageAvailableListener(r -> readVideoFrame(r), mLoop);

            // The same list serves as session outputs and request targets, with the preview
            // surfaces first and the reader last; an empty preview leaves the reader as the only
            // sink.
            List<Surface> sinks = buildPreviewList(mPreview);
            sinks.add(mReader.getSurface());

            for(Surface s : sinks)
                mReqBuilder.addTarget(s);
            camera.createCaptureSession(sinks, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    Log.d(TAG, "camera capture session state on configured.");
                    try {
                        // Frames keep flowing until the device is closed; no per-capture callback
                        // is used.
                        session.setRepeatingRequest(mReqBuilder.build(), null, mLoop);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "camera capture session state on configure failed.");
                }
            }, mLoop);
        } catch (Throwable e) {
            e.printStackTrace();
            // Nothing is left open without a session.
            closeCamera();
        }
    }

    /**
     * Called on mLoop for each image. acquireLatestImage skips any older queued images and returns
     * null when none is ready.
     */
    private void readVideoFrame(ImageReader reader) {
        Image image = null;
        try {
            if((image = reader.acquireLatestImage()) == null)
                return;
            // Slots alternate 0, 1, 0, …; the index moves on before the fill, so a failed read
            // still advances it.
            VideoFrame frame = m_frame_cache[m_frame_cidx];
            m_frame_cidx = (m_frame_cidx + 1) % 2;
            frame.readImage(image);
            // Sensor timestamp from nanoseconds to milliseconds, e.g. 1500000000 ns becomes 1500
            // ms.
            frame.setTimestampMs(image.getTimestamp() / 1000000L);
            frame.setRotation(mOrientation);
            // The image goes back to the reader before the listener runs, so the listener only
            // sees the VideoFrame.
            image.close();

            if(m_frame_listener != null)
                m_frame_listener.onFrame(mCameraId, frame);
        } catch (Throwable t) {
            t.printStackTrace();
            // On failure the image is still closed so that the reader's two slots aren't used up.
            try {
                if(null != image)
                    image.close();
            } catch (Throwable t2) {}
        }
    }

    private static final String TAG = "kdvrmc:JVCapture";

    /**
     * Clearing the id first makes a pending onOpened close its device. The device and reader are
     * released and both cached frames are cleared, so the next open starts at slot 0.
     */
    @Override
    public void closeCamera() {
        mCameraId = null;
        if(null != mCamera) {
            mCamera.close();
            mCamera = null;
        }
        if(null != mReader) {
            mReader.close();
            mReader = null;
        }
        m_frame_cache[0].clear();
        m_frame_cache[1].clear();
        m_frame_cidx = 0;
    }

    /**
     * The listener is called on the handler thread, with the camera id and the reused frame.
     */
    @Override
    public void setFrameListener(VideoCapture.FrameListener l) {
        m_frame_listener = l;
    }

    /**
     * we can support preview on 5 different surface objects.
     */
    private Surface getPreviewSurface(Object preview) {
        // Surface, SurfaceHolder and SurfaceView give their existing surface. TextureView and
        // SurfaceTexture get their buffer size set to the chosen video size and a new Surface, so
        // m_video_size must already be set by openCamera. Other types give null.
        if(preview == null)
            return null;
        else if(preview instanceof Surface)
            return (Surface)preview;
        else if(preview instanceof SurfaceHolder) {
            SurfaceHolder holder = (SurfaceHolder)preview;
            return holder.getSurface();
        }

        else if(preview instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView)preview;
            SurfaceHolder holder = surfaceView.getHolder();
            return holder.getSurface();
        }

        else if(preview instanceof TextureView) {
            TextureView textureView = (TextureView)preview;
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(m_video_size.getWidth(), m_video_size.getHeight());
            return new Surface(texture);
        }
        else if(preview instanceof SurfaceTexture) {
            SurfaceTexture texture = (SurfaceTexture)preview;
            texture.setDefaultBufferSize(m_video_size.getWidth(), m_video_size.getHeight());
            return new Surface(texture);
        }
        return null;
    }

    /**
     * Returns a mutable list so onCameraOpen can append the reader surface. A List preview is
     * unwrapped one level, and entries that give no surface are dropped.
     */
    private List<Surface> buildPreviewList(Object preview) {
        Vector<Surface> surfs = new Vector<>();
        if(preview instanceof List) {
            for(Object obj : (List)preview) {
                Surface s = getPreviewSurface(obj);
                if(s != null)
                    surfs.add(s);
            }
        }
        else {
            Surface s = getPreviewSurface(preview);
            if(s != null)
                surfs.add(s);
        }
        return surfs;
    }
}
