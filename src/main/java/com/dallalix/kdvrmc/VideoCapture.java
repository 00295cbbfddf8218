/*
 * Picks a camera capture backend by platform level and passes its frames on. On Lollipop or later
 * VideoCapture_21 is used, and on KitKat VideoCapture_19. Below KitKat there is no backend, so
 * opening does nothing and the static queries return null or Helper.KDVRMC_ERROR_UNSUPPORTED. Each
 * instance connects its backend's frame callback to onFrame, which hands every frame first to
 * native code through _onFrame and then to the listener given at openCamera. openCamera checks the
 * id against the camera list and records the id and listener before the backend opens, so later
 * frames are tagged with that recorded id.
 */
package com.dallalix.kdvrmc;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class VideoCapture 
{
    private static final String TAG = "kdvrmc:JVCapture";
    
    /**
     * Receives each captured frame with the id of its camera; the id passed is the one recorded by
     * the last accepted openCamera.
     */
    public interface FrameListener
    {
        public void onFrame(String cameraId, VideoFrame frame);
    }
    
    // Camera feature
    public  static final int KDVRMC_CAMERA_FEAT_FACING       = 1;
    
    // Values indicating which way the camera is facing.
    public  static final int KDVRMC_CAMERA_FACING_BACK       = 0;
    /**
     * Returned for KDVRMC_CAMERA_FEAT_FACING; VideoCapture_19 records every camera that is not
     * back-facing with this value.
     */
    public  static final int KDVRMC_CAMERA_FACING_FRONT      = 1;
    /**
     * VideoCapture_19 never reports this value, since it maps every camera to back or front.
     */
    public  static final int KDVRMC_CAMERA_FACING_EXTERNAL   = 2;
    
    // Feature indicating the default camera rotation
    public  static final int KDVRMC_CAMERA_FEAT_ORIENTATION  = 2;
    
    /** --------------------------------------------------------------------------------
     *  Paramers used to initialize capture
     */
    public static class CaptureParam 
    {
        /**
         * Zero or less asks VideoCapture_19 for the highest listed rate; the rate it actually
         * chooses is written back here.
         */
        public int max_fps;             ///< expect frame rate setting
        /**
         * If width or height is zero or less, VideoCapture_19 picks the widest listed size; the
         * chosen size is written back into both fields.
         */
        public int width;               ///< capture width
        public int height;              ///< capture height
    }       
    
    /**
     * Backend contract: setFrameListener is called once from the VideoCapture constructor, then
     * openCamera and closeCamera once per capture session. VideoCapture_19 reports its chosen size
     * and rate by changing param in place.
     */
    public static interface VideoCaptureImpl 
    {
        //==========================================================================================
        //* openCamera()
        //  open camera with the name 'cameraId'. In case of null preview a dummy SurfaceTexture
        //  will be set.
        //------------------------------------------------------------------------------------------
        public void             openCamera      (String                         cameraId
                                                 ,final CaptureParam            param
                                                 ,Object                        preview);
        
        //==========================================================================================
        //* closeCamera()
        //------------------------------------------------------------------------------------------
        public void             closeCamera     ();
        
        //==========================================================================================
        //* setFrameListener()
        //------------------------------------------------------------------------------------------
        public void             setFrameListener(FrameListener                  listener);
    }
    
    /**
     * Kept for the instance forms of getCameraList and getCameraFeature, which forward to the
     * static forms.
     */
    private final Context mCtx;
    private long                _native_impl;           ///< reserved for JNI
    /**
     * Set only when openCamera accepts an id; closeCamera leaves it set, so getCameraFeature(int)
     * still answers for the last opened camera. It is null before any open, which VideoCapture_19
     * answers with 0.
     */
    private String              mCameraId;              ///< current opened camera name
    /**
     * Null below KitKat, in which case openCamera and closeCamera do nothing beyond their checks.
     */
    private VideoCaptureImpl    mImpl;                  ///< capture implementation
    /**
     * Replaced on each openCamera whose id is accepted; it may be null, and then frames go only to
     * native code.
     */
    private VideoCapture.FrameListener
                                mFrameListener;         ///< frame available listener 
    
    public VideoCapture(Context ctx)
    {
        mCtx = ctx;
        // The first matching branch wins, so a Lollipop or later device never uses the
        // Camera-based VideoCapture_19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mImpl = new VideoCapture_21(ctx);
            // Routing through onFrame makes native delivery come before the Java listener for
            // every frame.
            mImpl.setFrameListener((i, f) -> onFrame(i, f));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mImpl = new VideoCapture_19(ctx);
            mImpl.setFrameListener((i, f) -> onFrame(i, f));
        } else {
            mImpl = null;
        }
    }
    
    //==============================================================================================
    //* getCameraList() 
    // - return: ids of the available cameras
    //-----------------------------------------------------------------------------------------------
    public String[]             getCameraList   ()
    {
        return getCameraList(mCtx);
    }
    
    //==============================================================================================
    //* getCameraList() 
    // - return: ids of the available cameras, null if the platform is not supported
    //-----------------------------------------------------------------------------------------------
    public static String[]      getCameraList(Context ctx)
    {
        // Uses the same version split as the constructor, so the listed ids come from the backend
        // an instance would use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return VideoCapture_21.getCameraList(ctx);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return VideoCapture_19.getCameraList(ctx);
        } else {
            // Null rather than an empty array; VideoCapture_19 gives an empty array when it lists
            // no camera.
            return null;
        }
    }
    
    //==============================================================================================
    //* getCameraFeature()
    // - @cameraId: the camera name that defined in camera list.
    // - @feature:  feature flag defined as KDVRMC_CAMERA_FEAT_XXX.
    //----------------------------------------------------------------------------------------------
    public static int           getCameraFeature(Context ctx, String cameraId, int feature)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return VideoCapture_21.getCameraFeature(ctx, cameraId, feature);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return VideoCapture_19.getCameraFeature(ctx, cameraId, feature);
        } else {
            // Below KitKat an error code is returned in place of a feature value.
            return Helper.KDVRMC_ERROR_UNSUPPORTED;
        }
    }
    
    //==============================================================================================
    //* getCameraFeature() : feature of the current opened camera.
    // - @feature:  feature flag defined as KDVRMC_CAMERA_FEAT_XXX.
    //----------------------------------------------------------------------------------------------
    public int                  getCameraFeature(int feature)
    {
        // Queries the camera last accepted by openCamera, even after it has been closed.
        return getCameraFeature(mCtx, mCameraId, feature);
    }
    
    //==============================================================================================
    //* checkCameraId()
    //----------------------------------------------------------------------------------------------
    private boolean             checkCameraId(String cameraId)
    {
        // The id must equal one of the listed ids exactly. A null cameraId never matches, nor does
        // any id where the platform lists no cameras.
        String[] list = getCameraList();
        if (list == null) {
            return false;
        }
        for (String it : list) {
            if (it.equals(cameraId)) {
                return true;
            }
        }
        return false;
    }
    
    //==============================================================================================
    //* openCamera()
    //----------------------------------------------------------------------------------------------
    public void                 openCamera      (String                         cameraId
                                                 ,final CaptureParam            param
                                                 ,FrameListener                 frameListener
                                                 ,Object                        preview)
    {
        // A rejected id returns before mFrameListener and mCameraId change, so the previous
        // session's values stay in place.
        if (!checkCameraId(cameraId)) {
            Log.w(TAG, "open camera: with wrong name \"" + cameraId + "\".");
            return;
        }
        
        mFrameListener = frameListener;
        mCameraId = cameraId;
        
        // A failure from the backend is caught and only printed, so the caller gets no error;
        // mCameraId and mFrameListener already hold the new values by then.
        if (mImpl != null) {
            try {
                mImpl.openCamera(cameraId, param, preview);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    
    //==============================================================================================
    //* closeCamera(): close current opened camera
    //----------------------------------------------------------------------------------------------
    public void                 closeCamera   ()
    {
        // Only forwards; mCameraId and mFrameListener keep their values after close.
        if (mImpl != null) {
            mImpl.closeCamera();
        }
    }
    
    //==============================================================================================
    //* onFrame()
    //----------------------------------------------------------------------------------------------
    private void                onFrame(String cameraId, VideoFrame frame)
    {
        // Native code gets the frame before the Java listener, and both receive mCameraId, the id
        // recorded by openCamera.
        _onFrame(mCameraId, frame);
        if (mFrameListener != null) {
            mFrameListener.onFrame(mCameraId, frame);
        }
    }
    
    /**
     * Implemented in native code; its int result is ignored here.
     */
    private native int          _onFrame        (String cameraId, VideoFrame frame);
}
