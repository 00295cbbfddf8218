/*
 * Camera capture backend built on android.hardware.Camera, used by VideoCapture on KitKat and
 * below Lollipop. A static device list, built by briefly opening each camera, feeds the camera
 * list, the feature queries and openCamera's choice of the nearest supported preview size and
 * frame rate. openCamera starts an NV21 preview with two callback buffers. onPreviewFrame puts
 * each filled buffer into one of two reused VideoFrame objects, hands it to the listener and gives
 * the buffer back to the camera. closeCamera stops and releases the camera, along with any dummy
 * texture made for a null preview.
 */
package com.dallalix.kdvrmc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class VideoCapture_19 implements VideoCapture.VideoCaptureImpl
{
    private static final String TAG = "kdvrmc:JVCapture";
    /**
     * Built once per process on first use, even when it ends up empty. It is built again on the
     * next use while a camera could not be opened to read its sizes.
     */
    private static ArrayList<Device>        deviceList   = null; ///< all camera list
    /**
     * True when the last build skipped a camera that failed to open; while it is set, every
     * initDeviceList call builds the list again.
     */
    private static boolean                  deviceListPartial = false;
    /**
     * Sets both the number of callback buffers queued in openCamera and the number of VideoFrame
     * slots reused in onPreviewFrame. The constructor fills exactly two slots by hand, so raising
     * this also means filling more slots there.
     */
    private static final int BUFFER_COUNT   = 2;        ///< 2 buffers are rotated.

    //==============================================================================================
    //* Device        : data structure holding infomations of 1 available camera.
    //----------------------------------------------------------------------------------------------
    public static class Device {
        /**
         * Passed to Camera.open; cameraId is this index written as decimal text.
         */
        public int          index       = 0;    ///< index of camera.
        /**
         * Already mapped to KDVRMC_CAMERA_FACING_BACK or KDVRMC_CAMERA_FACING_FRONT.
         */
        int                 facing;             ///< face direction of camera
        /**
         * Degrees as given by Camera.CameraInfo; getCameraFeature reports it divided by 90, so 270
         * becomes 3.
         */
        public int          orientation;        ///< default cw rotation of captured image
        public String       cameraId;           ///< camera id.
        /**
         * Indexed by the result of match_size in openCamera.
         */
        public Camera.Size[] size;              ///< supported capture resolution.
        /**
         * Indexed by the result of match_fps in openCamera.
         */
        public int[]        fps;                ///< supported frame rates.

        Device() {}
    }
    
    //==============================================================================================
    //* initDeviceList()    : cache informations of all cameras into deviceList.
    //----------------------------------------------------------------------------------------------
    private static 
    void        initDeviceList  ()
    {
        // A complete list is reused. A partial one is thrown away and built from scratch, so
        // cameras freed since the last build now appear.
        if (deviceList != null && !deviceListPartial) {
            return ;
        }
        
        deviceList = new ArrayList<Device>();
        // Reset before the scan so that only a camera that fails this time marks the new list as
        // partial.
        deviceListPartial = false;
        
        Camera camera;
        // Below Gingerbread nothing is scanned, so the list stays empty and getCameraList returns
        // an empty array.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            int cams = Camera.getNumberOfCameras(); //返回移动设备可用相机数量
            for (int i = 0; i < cams; i++) {
                camera = null;  
                Device newDevice = new Device();
                Camera.CameraInfo info = new Camera.CameraInfo(); //查询摄像头设备 
                Camera.getCameraInfo(i, info);
                newDevice.index = i;
                newDevice.orientation = info.orientation;
                // Any facing other than back is recorded as front.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    newDevice.facing = VideoCapture.KDVRMC_CAMERA_FACING_BACK;
                    Log.d(TAG, String.format("camera-%d facing:back orient:%d", i, info.orientation));
                } else {
                    newDevice.facing = VideoCapture.KDVRMC_CAMERA_FACING_FRONT;
                    Log.d(TAG, String.format("camera-%d facing:front orient:%d", i, info.orientation));
                }
                // The id is the index as text, such as "0" or "1"; openCamera and getCameraFeature
                // match against this string exactly.
                newDevice.cameraId = String.valueOf(i);
                // Each camera is opened briefly to read its sizes and rates. One that can't be opened,
                // e.g. held by another app, is left out until the list is built again.
                try {
                    camera = Camera.open(i); // 尝试打开摄像头
                } catch (RuntimeException e) {
                    Log.w(TAG, String.format("camera-%d can not be opened: %s", i, e.getMessage()));
                    deviceListPartial = true;
                    continue;
                }
                Camera.Parameters parameters = camera.getParameters();
                addDeviceInfo(newDevice, parameters);//添加摄像头支持相机的尺寸、帧率范围等
                // Released right after reading its parameters so the camera is free again for
                // openCamera; a camera that failed to open never reaches the add below.
                camera.release();
                camera = null;
                deviceList.add(newDevice);
            }
        }
    }
    
    //==============================================================================================
    //* addDeviceInfo()
    // - @output dev size: supported preview sizes filled in.
    //            fps: supported preview frame rates filled in.
    //----------------------------------------------------------------------------------------------
    private static void         addDeviceInfo(Device dev, Camera.Parameters parameters)
    {
        // Copies the supported preview sizes and rates into dev in the order the platform lists
        // them; the highest rate is worked out only for the log line.
        List<Camera.Size>       sizes = parameters.getSupportedPreviewSizes();//获取相机支持的尺寸
        List<Integer>           frameRates = parameters.getSupportedPreviewFrameRates();//获取相机支持的帧率范围
        
        dev.size = new Camera.Size[sizes.size()];
        sizes.toArray(dev.size);
        dev.fps = new int[frameRates.size()];
        
        int         i = 0;
        int         maxFPS = 0;
        for (Integer fps : frameRates) {
            dev.fps[i++] = fps;
            if (fps > maxFPS) {
                maxFPS = fps;
            }
        }
        
        StringBuilder sb = new StringBuilder(String.format("camera-%s: maxFps:%d dimensions: ", dev.cameraId, maxFPS));
        for (i = 0; i < dev.size.length; i++) {
            sb.append(String.format("%dx%d ", dev.size[i].width, dev.size[i].height));
        }
        
        Log.v(TAG, sb.toString());
    }
    
    /*
     * Members = = = = = = = = = = = = = =
     * */
    private final Context               mCtx;
    private Camera                      m_camera;
    private Camera.Size                 m_size;
    private int                         m_fps;
    private Device                      m_device;
    private boolean                     m_is_running;
    private String                      mCameraId;
    private VideoCapture.FrameListener  m_frame_listener;
    private int                         m_frame_cidx;
    private VideoFrame[]                m_frame_cache;

    /*
     * Ctor = = = = = = = = = = = = = = = = = =
     * */
    public VideoCapture_19(Context ctx)
    {
        mCtx = ctx;
        
        m_frame_cidx = 0;
        m_frame_cache = new VideoFrame[BUFFER_COUNT];
        m_frame_cache[0] = new VideoFrame("JVCapture");
        m_frame_cache[1] = new VideoFrame("JVCapture");
        
        // initialize supported cameras
        initDeviceList();   
    }
    
    //==============================================================================================
    //* match_fps
    //----------------------------------------------------------------------------------------------
    private int                 match_fps       (int[] fps_list, int expect_fps)
    {
        // Starts at index 0, which stays the answer when no entry scores better.
        int         match_idx = 0;
        
        // A request of zero or less picks the highest rate. When two rates tie for the highest,
        // the first one wins, because only a strictly larger rate moves the choice.
        if (expect_fps <= 0) {
            int         max_up=0;
            for (int i = 0; i < fps_list.length; i++) {
                int fps = fps_list[i];
                if (fps > max_up) {
                    max_up = fps;
                    match_idx = i;
                }
            }
        } else {
            // diff starts at the request itself, so a rate must be strictly closer than that to
            // replace index 0, and an exact match returns at once. Example: rates 15, 24 and 30
            // with a request of 25 give differences 10, 1 and 5, so index 1 (24) is chosen; ties
            // keep the earlier rate.
            int         diff = expect_fps;
            for (int i = 0; i < fps_list.length; i++) {
                int fps = fps_list[i];
                if (fps == expect_fps) {
                    return i;
                } else if (fps > expect_fps) {
                    int d = fps - expect_fps;
                    if (diff > d) {
                        diff = d;
                        match_idx = i;
                    }
                }   else {
                    int d = expect_fps - fps;
                    if (diff > d) {
                        diff = d;
                        match_idx = i;
                    }
                }
            }
        }
        
        return match_idx;
    }
    
    //==============================================================================================
    //* match_size
    //----------------------------------------------------------------------------------------------
    private int                 match_size(Camera.Size[] caps, int expect_width, int expect_height)
    {
        // Index 0 is the fallback when no size scores better.
        int         match_idx = 0;
        
        // Without a full request the widest size wins, and among equal widths the first one listed
        // stays.
        if (expect_width <= 0 || expect_height <= 0) {
            int max_width = 0;
            for (int i = 0; i < caps.length; i++) {
                if (max_width < caps[i].width) {
                    max_width = caps[i].width;
                    match_idx = i;
                }
            }
        } else {
            // Widening to long keeps the width-times-height products from overflowing int.
            long        expectWidth = expect_width;
            long        expectHeight = expect_height;
            long        area = expectWidth * expectHeight;
            // diff_area and remain_area both start at the requested area. A size whose difference
            // is that large or larger can replace index 0 only by tying it exactly and leaving
            // less unused area.
            long        diff_area = area;
            long        remain_area = area;
            match_idx = 0;
            for (int i  = 0; i < caps.length; i++) {
                Camera.Size     cap = caps[i];
                long            w = cap.width;
                long            h = cap.height;
                // Fits the requested aspect ratio inside each candidate. x is the width that ratio
                // needs at the candidate's height; if it fits, the usable area is x*h, otherwise
                // the height is scaled to y at full width and the area is y*w.
                long            x = (expectWidth * h / expectHeight);
                long            i_area;
                long            j_area;
         
                if (x <= w) {
                    i_area = x * h;
                } else {
                    long        y = (expectHeight * w / expectWidth);
                    i_area = y * w;
                }
                
                // The part of the candidate that lies outside the ratio-matched area; it breaks
                // ties between equal differences.
                j_area = w * h - i_area;
                
                // Example: a 640x480 request (area 307200) against 1280x720 gives x = 640*720/480
                // = 960, which fits, so i_area = 691200, j_area = 230400 and d = 384000. Against
                // 640x480 itself, d and j_area are both 0.
                long            d = Math.abs(i_area - area);
                
                /*
                 * Compare the i-th size with the recent minimum size, selecting the size that has smaller difference.
                 *  1. If two results have same difference, selecting the smaller size,
                 *  2. if all the same, selecting the former one.
                 * */
                if (d < diff_area) {
                    diff_area = d;
                    match_idx = i;
                    remain_area = j_area;
                } else if (d == diff_area) {
                    if (j_area < remain_area) {
                        diff_area = d;
                        match_idx = i;
                        remain_area = j_area;
                    }
                }
                
                // An exact fit in both ratio and area cannot be beaten, so the scan ends early.
                if (d == 0 && j_area == 0) {
                    break;
                }
            }
        }
        
        return match_idx;
    }
    
    //==============================================================================================
    //* openCamera()
    // - @param: expected capture values; the selected values are written back into it.
    //----------------------------------------------------------------------------------------------
    @Override
    public void openCamera      (String                      id
                                 , final VideoCapture.CaptureParam               param
                                 , Object                     preview)
    {
        mCameraId = id;
        Device              info = null;
        Camera              camera = null;
        // Cleared before setPreview, which creates new ones only for a null preview, so
        // closeCamera frees only what this open made.
        m_texName = null;
        m_dummyTex = null;
        
        // deviceList is non-null here because the constructor built it; the first entry whose id
        // string equals id is used. A camera skipped during the build for failing to open is not
        // found.
        for (Device dev : deviceList) {
            if (dev.cameraId.equals(id)) {
                info = dev;
                // onPreviewFrame reads the rotation for every frame from m_device.
                m_device = dev;
                break;
            }
        }
        
        // An unknown id returns quietly: param is left unchanged and no camera is opened.
        if (info == null) {
            Log.w(TAG, String.format("camera-%s is not found.", id));
            return;
        }
        
        // find most matched capture format to the initial.
        int size_id = match_size(info.size, param.width, param.height);
        int fps_id  = match_fps(info.fps, param.max_fps);
        m_size = info.size[size_id];
        m_fps = info.fps[fps_id];
        
        Log.d(TAG, String.format("expect:%dx%d-%dfps, selected: %dx%d-%dfps"
                , param.width, param.height, param.max_fps
                , m_size.width, m_size.height, m_fps));
        
        // write back the capture values into param.
        param.width = m_size.width;
        param.height = m_size.height;
        param.max_fps = m_fps;
        
        // An exception from Camera.open reaches the caller after param has already been updated
        // with the chosen values.
        camera = Camera.open(info.index);
        // m_camera and m_is_running are only set on success, which closeCamera relies on. On a
        // failure the camera is released here and the error passed on.
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                // A preview that can't be set up fails the open, before preview starts.
                setPreview(camera, preview);
                // NV21 matches the ColorFormat.NV21 tag set in onPreviewFrame and the 1.5 bytes
                // per pixel buffer size below.
                params.setPreviewFormat(ImageFormat.NV21);
                params.setPreviewSize(m_size.width, m_size.height);
                params.setPreviewFrameRate(m_fps);
                camera.setParameters(params);
            
                // NV21 holds a full luma plane plus a chroma plane of half that size, so 640x480
                // needs 640*480*3/2 = 460800 bytes.
                int         bufSize = (m_size.width * m_size.height * 3) / 2;
                byte[]      buffer = null;
                // Two buffers let the camera fill one while the other is handled in
                // onPreviewFrame; with buffered callbacks the camera drops a frame when no buffer
                // is queued.
                for (int i = 0; i < BUFFER_COUNT; i++) {
                    buffer = new byte[bufSize];
                    camera.addCallbackBuffer(buffer);
                }
            
                // Every filled buffer comes back through onPreviewFrame, which queues it again.
                camera.setPreviewCallbackWithBuffer((buf, cam) -> onPreviewFrame(buf, cam));
                camera.startPreview();
                m_is_running = true;
                m_camera = camera;
            } catch (RuntimeException e) {
                camera.release();
                throw e;
            }
        }
    }
    
    //==============================================================================================
    //* onPreviewFrame()
    //----------------------------------------------------------------------------------------------
    private void                onPreviewFrame  (byte[] data, Camera camera)
    {
        // With no listener the buffer is only handed back to the camera.
        if (m_frame_listener != null) {
            // The two cached VideoFrame objects are used in turn, so the same object is handed out
            // again two frames later.
            VideoFrame frame = m_frame_cache[m_frame_cidx];
            m_frame_cidx = (m_frame_cidx + 1) % BUFFER_COUNT;
            frame.saveBytes(ColorFormat.NV21, data, m_size.width, m_size.height);
            // Rotation is the camera's fixed orientation in degrees, not the device's current
            // rotation.
            frame.setRotation(m_device.orientation);
            frame.setTimestampMs(System.currentTimeMillis());
            m_frame_listener.onFrame(mCameraId, frame);
        }
        // Queues the buffer again so the camera can refill it; without this the two buffers run
        // out and no more frames arrive.
        camera.addCallbackBuffer(data);
    }
    
    /**
     * GL texture name generated for the dummy preview; closeCamera deletes it.
     */
    private int[]    m_texName;
    /**
     * Created only when openCamera gets a null preview; closeCamera releases it.
     */
    SurfaceTexture m_dummyTex;
    
    //==============================================================================================
    //* setPreview()
    //  Preview instance can be SurfaceHolder/SurfaceView/TextureView/SurfaceTexture; a null
    //  preview gets a dummy SurfaceTexture.
    //----------------------------------------------------------------------------------------------
    private void                setPreview  (Camera camera, Object preview)
    {
        // Any failure, including a TextureView whose SurfaceTexture is not yet available, is passed
        // on.
        try {
            if (preview != null) {
                if (preview instanceof SurfaceHolder) {
                    camera.setPreviewDisplay((SurfaceHolder)preview);
                }   else if (preview instanceof SurfaceView) {
                    camera.setPreviewDisplay(((SurfaceView)preview).getHolder());   
                }   else if (preview instanceof TextureView) {
                    TextureView tv = (TextureView)preview;
                    SurfaceTexture st = tv.getSurfaceTexture();
                    // Sized to the chosen preview size before being attached; a TextureView whose
                    // SurfaceTexture is null fails here.
                    st.setDefaultBufferSize(m_size.width, m_size.height);
                    camera.setPreviewTexture(st);
                }   else if (preview instanceof SurfaceTexture) {
                    SurfaceTexture st = (SurfaceTexture)preview;
                    st.setDefaultBufferSize(m_size.width, m_size.height);
                    camera.setPreviewTexture(st);
                }   else {
                    // An unrecognised preview type is only logged, and the open carries on with no
                    // preview target.
                    Log.w(TAG, String.format("no preview is set for camera-%s, preview:%s", mCameraId, preview.getClass().getName()));
                }
            }   else {
                // The camera needs a preview target to run, so a SurfaceTexture backed by a
                // freshly generated GL texture is made when the caller gives none.
                m_texName = new int[1];
                GLES20.glGenTextures(1, m_texName, 0);
                m_dummyTex = new SurfaceTexture(m_texName[0]);
                m_dummyTex.setDefaultBufferSize(m_size.width, m_size.height);
                camera.setPreviewTexture(m_dummyTex);
            }
        }   catch (Throwable e) {
            // Wrapping checked exceptions such as IOException from setPreviewDisplay lets
            // openCamera's RuntimeException handler release the camera.
            throw new RuntimeException(e);
        }
    }
    
    //==============================================================================================
    //* getPreviewSurface() : return an android:Surface wrapping from different preview instances.
    //----------------------------------------------------------------------------------------------
    private Surface             getPreviewSurface(Object preview)
    {
        if (preview == null) {
            return null;
        }
        
        if (preview instanceof Surface) {
            return (Surface)preview;
        }
        
        if (preview instanceof SurfaceHolder) {
            SurfaceHolder holder = (SurfaceHolder)preview;
            return holder.getSurface();
        }
        
        if (preview instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView)preview;
            SurfaceHolder holder = surfaceView.getHolder();
            return holder.getSurface();
        }
        
        if (preview instanceof TextureView) {
            TextureView textureView = (TextureView)preview;
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(m_size.width, m_size.height);
            return new Surface(texture);
        }
        
        if (preview instanceof SurfaceTexture) {
            SurfaceTexture texture = (SurfaceTexture)preview;
            texture.setDefaultBufferSize(m_size.width, m_size.height);
            return new Surface(texture);
        }
        
        else {
            return null;
        }
        
    }
    
    //==============================================================================================
    //* closeCamera() : close and release the current opened camera 
    //----------------------------------------------------------------------------------------------
    @Override
    public void                 closeCamera ()
    {
        // Only a camera whose open completed gets stopped and released; after a failed or skipped
        // open this block is skipped.
        if (m_is_running) {
            m_camera.stopPreview();
            m_camera.setPreviewCallbackWithBuffer(null);
            m_camera.release();
            m_camera = null;
            m_is_running = false;
        }
        
        // Clears both frame slots and resets the turn index, so the next session starts from slot
        // 0.
        m_frame_cache[0].clear();
        m_frame_cache[1].clear();
        m_frame_cidx = 0;
        
        // Frees the dummy preview's GL texture and SurfaceTexture if openCamera made them; both
        // fields end up null, so a second close skips these steps.
        if (m_texName != null) {
            GLES20.glDeleteTextures(1, m_texName, 0);
            m_texName = null;
        }
        if (m_dummyTex != null) {
            m_dummyTex.release();
        }
        m_dummyTex = null;
    }
    
    //==============================================================================================
    //* setFrameListener() : set video frame available listener.
    //----------------------------------------------------------------------------------------------
    @Override
    public void                 setFrameListener    (VideoCapture.FrameListener listener)
    {
        // VideoCapture sets this once in its constructor, and onPreviewFrame reads it on every
        // frame.
        m_frame_listener = listener;
    }
   
    //==============================================================================================
    //* getCameraFeature() : return specific feature of indicated camera id.
    // - @cameraId: the camera To be opened. List of available cameras shall be get from
    //              getCameraList().
    // - @feature : feature type needed out, defined as KDVRMC_CAMERA_FEAT_XXX.
    // - return   : integer value of feature, definition of value depends on 'feature'.
    //----------------------------------------------------------------------------------------------
    public static int           getCameraFeature        (Context ctx, String cameraId, int feature)
    {       
        // Builds or rebuilds the list as needed, so this works before any instance exists.
        initDeviceList();
        for (int i = 0; i < deviceList.size(); i++) {
            Device camera = deviceList.get(i);
            if (camera != null && camera.cameraId.equals(cameraId)) {
                if (feature == VideoCapture.KDVRMC_CAMERA_FEAT_FACING) {
                    return camera.facing;
                }   else if (feature == VideoCapture.KDVRMC_CAMERA_FEAT_ORIENTATION) {
                    // Orientation in quarter turns: 90 degrees gives 1 and 270 gives 3.
                    return camera.orientation / 90;
                }   else {
                    return 0;
                }
            }
        }
        
        // An unknown id gives 0, as an unknown feature does, and 0 is also the value of
        // KDVRMC_CAMERA_FACING_BACK.
        return 0;
    }
    
    //==============================================================================================
    //* getCameraList() : return ids of the available cameras on this device.
    //----------------------------------------------------------------------------------------------
    public static
    String[]                    getCameraList       (Context ctx)
    {
        // Ids come out in ascending camera index, leaving out any camera that could not be opened
        // during the build.
        initDeviceList();
        
        String[] ids = new String[deviceList.size()];
        for (int i = 0; i < deviceList.size(); i++) {
            ids[i] = deviceList.get(i).cameraId;
        }
        
        return ids;
    }

}
