/*
 * Bridges a GLSurfaceView and touch gestures to a renderer implemented in native methods. Frames
 * are passed in through putFrame, and fireOnNewFrame asks the attached FrameListener, which
 * setGLSurfaceView wires to requestRender, for a redraw; the GL thread then calls onDrawFrame,
 * which runs the native draw. The GL surface callbacks create, initialise and size the native
 * renderer, and while native code reports an animation a Timer keeps calling refresh. Tap, drag
 * and scale callbacks become native motion-edit sequences: startMotionEdit, then motionPan or
 * motionZoom updates, then endMotionEdit.
 */
package com.dallalix.kdvrmc;

import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlSurfViewRender implements
    GLSurfaceView.Renderer,
    VidGestureDetector.OnTapListener,
    VidGestureDetector.OnDragListener,
    VidGestureDetector.OnScaleListener {

    private static final String TAG = "kdvrmc:JRender";

    // frame listener.

    public interface FrameListener {
        /**
         * Called per new frame to request a redraw; setGLSurfaceView installs one that calls
         * requestRender on the view.
         */
        void onNewFrame();
    }

    // methods

    private native void _draw();

    private native void _init();

    private native boolean _isInited();

    private native void _create();

    private native void _destroy();

    private native void _setViewport(int width, int height);

    private native boolean _has_animation();
    
    private native void _putFrame(int width,int height, byte[] byteY,byte[] byteU, byte[] byteV,int nRotation);

    // native members
    //
    private long _native_impl = 0;

    // java members
    //
    private FrameListener mListener;
    /**
     * Non-null exactly while the animation timer runs; start and stop use it as the running flag.
     */
    private Timer m_timer = null;
    /**
     * Set by the first setGLSurfaceView call, even one with null, after which further calls are
     * ignored.
     */
    private boolean m_set_view = false;

    // java methods
    //

    protected void fireOnNewFrame() {
        // The native animation state is checked on every frame to start or stop the refresh timer
        // before the redraw is requested. Any exception, including one thrown by the listener, is
        // swallowed.
        try {
            if (mListener != null) {
                if (_has_animation()) {
                    start_animation_timer();
                } else {
                    stop_animation_timer();
                }
                mListener.onNewFrame();
            } else {
                Log.e(TAG, "FrameListener is not set.");
            }
        } catch (Exception e) {
        }

    }

    private boolean is_animation_timer_stopped() {
        return (m_timer == null);
    }

    private void start_animation_timer() {
        if (m_timer == null) {
            Log.v(TAG, "start animation");
            m_timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    refresh();
                }
            };
            // The first refresh comes after 20 ms and then every 25 ms, about 40 per second, on
            // the Timer's own thread rather than the GL thread.
            long delay = 20;
            long period = 25;
            m_timer.schedule(task, delay, period);
        }
    }

    private void stop_animation_timer() {
        if (m_timer != null) {
            Log.v(TAG, "stop animation");
            // A cancelled Timer cannot be rescheduled, so it is dropped and start_animation_timer
            // creates a fresh one.
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Default renderer constructor.
     */

    public GlSurfViewRender() {
        super();
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        if (m_set_view) {
            return;
        }

        if (view == null) {
            resetListener();
        } else {
            // VideoSurfaceView instances skip EGL setup and renderer registration here and only
            // get the redraw listener. Other views get their EGL factories before setRenderer, as
            // GLSurfaceView requires.
            if (!VideoSurfaceView.class.isInstance(view)) {
                view.setEGLConfigChooser(new EGLConfigChooser(8, 8, 8, 8, 0, 0));
                view.setEGLWindowSurfaceFactory(new EGLWindowSurfaceFactory());
                view.setEGLContextFactory(new EGLContextFactory());
                view.getHolder().setFormat(PixelFormat.OPAQUE);
                view.setRenderer(this);
                // In this mode frames are drawn only when requestRender is called, which the
                // listener below does.
                view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
            setListener(() -> {
                view.requestRender();
            });
        }

        m_set_view = true;
    }
    
    public void putFrame(int width,int height, byte[] byteY,byte[] byteU, byte[] byteV,int nRotation) {
        // The planes go to native code unchecked; Java validates neither sizes nor nulls.
        _putFrame(width,height,byteY,byteU,byteV,nRotation);
    }

    public void setListener(FrameListener listener) {
        mListener = listener;
    }

    public void resetListener() {
        mListener = null;
    }

    public FrameListener getListener() {
        return mListener;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        _draw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.v(TAG, "onSurfaceChanged: " + width + "x" + height);
        // Creates and initialises only if the native side reports it is not inited, then sets the
        // viewport on every size change.
        if (!_isInited()) {
            _create();
            _init();
        }
        _setViewport(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v(TAG, "onSurfaceCreated");
        // GLSurfaceView calls this for each new EGL context, including recreations, so native GL
        // state is rebuilt each time.
        _create();
        _init();
    }

    public boolean isInited() {
        return _isInited();
    }

    public void init() {
        _init();
    }

    public void destroy() {
        Log.v(TAG, "destroy");

        // The timer is stopped first so no further refresh tasks are scheduled around native
        // teardown; with the listener cleared, later fireOnNewFrame calls only log an error.
        stop_animation_timer();

        mListener = null;
        _destroy();
    }

    // gesture support

    private PointF touch_start = new PointF();
    /**
     * Midpoint and finger distance captured at scale begin; onScale measures against them for the
     * whole gesture and never updates them.
     */
    private final PointF touch_mid = new PointF();

    private float touch_old_dist;

    @Override
    public void onTap(int count, PointF point, long time) {
        // Only double taps act, zooming around the tapped point; other counts are ignored.
        if (count == 2) { // 双击
            Log.v(TAG,
                "on tap: " + count + "(" + (int) point.x + "," + (int) point.y + "), time:" + time);
            this.shiftZooming(time, point.x, point.y);
        }
    }

    @Override
    public void onDragBegin(PointF point, long time) {
        Log.v(TAG, "drag begin:(" + (int) point.x + "," + (int) point.y + "), time:" + time);
        // The start point is kept for the whole drag, so each onDrag passes the full offset from
        // the drag start, not the step since the previous event.
        touch_start = point;
        startMotionEdit(time);
    }

    @Override
    public void onDragEnd(PointF point, long time) {
        Log.v(TAG, "drag end:(" + (int) point.x + "," + (int) point.y + "), time:" + time);
        endMotionEdit(time);
    }

    @Override
    public void onDrag(PointF point, long time) {
        Log.v(TAG, "drag:(" + (int) point.x + "," + (int) point.y + "), time:" + time);
        this.motionPan(time, touch_start.x, touch_start.y, point.x, point.y);
    }

    @Override
    public void onScaleBegin(PointF point1, PointF point2, long time) {
        Log.v(TAG,
            "scale begin:(" + (int) point1.x + "," + (int) point1.y + ")-("
                + (int) point2.x + "," + (int) point2.y + "), time:" + time);

        // 记录起始中心点
        touch_mid.set(
            (point1.x + point2.x) / 2,
            (point1.y + point2.y) / 2);

        float x = point2.x - point1.x;
        float y = point2.y - point1.y;
        touch_old_dist = (float) Math.sqrt(x * x + y * y);

        startMotionEdit(time);
    }

    @Override
    public void onScaleEnd(PointF point1, PointF point2, long time) {
        Log.v(TAG,
            "scale end:(" + (int) point1.x + "," + (int) point1.y + ")-("
                + (int) point2.x + "," + (int) point2.y + "), time:" + time);
        endMotionEdit(time);
    }

    @Override
    public void onScale(PointF point1, PointF point2, long time) {
        Log.v(TAG,
            "scale:(" + (int) point1.x + "," + (int) point1.y + ")-("
                + (int) point2.x + "," + (int) point2.y + "), time:" + time);

        float x = point2.x - point1.x;
        float y = point2.y - point1.y;
        float new_dist = (float) Math.sqrt(x * x + y * y);// 10像素的阀值
        // Both distances must exceed 10 pixels. Example: begin at (0,0) and (30,40) gives distance
        // 50 and midpoint (15,20); moving to (0,0) and (60,80) gives 100, so motionZoom receives
        // 15, 20, 50, 100.
        if (new_dist > 10f && touch_old_dist > 10f) {
            motionZoom(time, touch_mid.x, touch_mid.y, touch_old_dist, new_dist);
        }
    }

    public final native boolean isEmptyFrame();

    public final native int getChannel();

    public final native void keepAspectRatio(boolean keep);

    public final native void setDirection(int direction);

    public final native int getDirection();

    public final native void setFlip(int flip);

    public final native int getFlip();

    public final native void startMotionEdit(long time);

    public final native void cancelMotionEdit();

    public final native void endMotionEdit(long time);

    // 拖放区间
    public final native void motionPan(long time, float x1, float y1, float x2, float y2);

    // 缩放区间
    public final native void motionZoom(long time, float x, float y, float l1, float l2);

    // 选择区间
    public final native void shiftZooming(long time, float x, float y);

    // 刷新动画
    public final native void refresh();

}
