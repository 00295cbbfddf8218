/*
 * Captures the device screen through a MediaProjection into an ImageReader-backed virtual display
 * and hands the newest frame to registered listeners at a fixed rate. A client binds to get this
 * instance, shows the consent intent from getIntent, passes the approved result to setIntentResult
 * (IDLE to READY), then calls startCapture (READY to RUNNING) and later stopCapture (back to
 * READY). Images arrive on the mLoop handler thread in readFrame, which copies them into pooled
 * VideoFrames at the head of m_frame_queue. A Timer thread in triggerOnFrame takes the oldest
 * queued frame, keeps it as m_frame_cache and delivers it. Frames move between the pool, the queue
 * and the cache, and the queue is guarded by its own monitor.
 */
package com.dallalix.kdvrmc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ScreenCaptureService extends Service
{
    private static final String TAG     = "kdvrmc:JSCaptureS";
    /**
     * Intent extra key whose value is an activity Class; onStartCommand uses it as the target
     * opened by tapping the foreground notification.
     */
    public  static final String SCREEN_CAPTURE_CLIENT_CLASS = "com.dallalix.kdvrmc.ScreenCaptureClientClass";
    
    /**
     * Return codes of startCapture: zero on success, negative on failure.
     */
    public static final int KDVRMC_OK                       = 0;
    public static final int KDVRMC_ERROR_INVALID_STATE      = -3;
    public static final int KDVRMC_ERROR_START_SCREEN_CAPTURE_FAIL = -12;

    /**
     * Values held in m_state. stopCapture tests with < STATE_RUNNING, so the numeric order IDLE <
     * READY < RUNNING < QUITING matters.
     */
    private static final int STATE_IDLE    = 0;
    private static final int STATE_READY   = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_QUITING = 3;

    /**
     * Read and written from the caller's thread, the mLoop thread and the frame Timer thread,
     * hence atomic; it starts at 0, which is STATE_IDLE.
     */
    private AtomicInteger   m_state = new AtomicInteger();
    private MediaProjectionManager m_proj_man;
    private MediaProjection m_prj;
    private ImageReader     m_reader;
    private VirtualDisplay  m_display;

    private Intent          m_intent;
    /**
     * Consent result accepted by setIntentResult; it is kept after stopCapture so startCapture can
     * rebuild the projection from it.
     */
    private Intent          m_intent_result;

    private int         m_fps = 30;
    /**
     * Milliseconds between deliveries, 1000 / m_fps in integer division: 30 fps gives 33.
     */
    private int         m_frame_intervalMs = 1000 / 30;
    private Timer       m_frame_timer;
    /**
     * Frame most recently delivered. It is sent again on every tick until a newer frame replaces
     * it, and goes back to the pool when replaced or when capture stops.
     */
    private VideoFrame  m_frame_cache;
    /**
     * Captured frames waiting for delivery, newest at the head; readFrame adds on mLoop and
     * triggerOnFrame removes on the Timer thread, both under this list's monitor.
     */
    private LinkedList<VideoFrame> m_frame_queue;
    /**
     * Source of reusable frames, sized with FRAME_LIMIT; readFrame drops an image when get returns
     * null.
     */
    private VideoFrame.Pool m_frame_pool;
    private static final int FRAME_LIMIT  = 5;
    /**
     * Time the last image was accepted; readFrame compares against it to pace copies to
     * m_frame_intervalMs.
     */
    private long        m_prev_timeMs;

    /**
     * Copied on write, so listeners may be added or removed while the Timer thread delivers.
     */
    private CopyOnWriteArrayList<VideoFrameListener> m_frame_listeners;

    /**
     * Screen density and size, defaults until onCreate reads the real display metrics;
     * startCapture uses width and height when its own arguments are not positive.
     */
    private int         m_window_density = 1;
    private int         m_window_width = 1080;
    private int         m_window_height = 720;
    
    /**
     * Handler on the SCapture thread made in onCreate; image callbacks, virtual display callbacks
     * and the stopCapture teardown all run on it.
     */
    private Handler     mLoop;
    private Binder      m_binder = new Binder();

    public ScreenCaptureService()
    {
        m_frame_pool = new VideoFrame.Pool("JSCapture", FRAME_LIMIT);
        m_frame_queue = new LinkedList<>();
        m_frame_listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    protected void finalize()
    {
        m_frame_pool.clear();
    }

    @SuppressLint("WrongConstant")
    private ImageReader newReader(int width, int height)
    {
        // Two buffers let acquireLatestImage drop a stale image and return the newest one.
        return ImageReader.newInstance(width,
            height,
            PixelFormat.RGBA_8888,
            2);
    }

    /**
     * True once a consent result has been accepted; it stays true after stopCapture, since the
     * result is kept.
     */
    public boolean isReady()
    {
        return (m_intent_result != null);
    }

    /**
     * Builds the projection from a granted consent result. While a projection exists, later
     * results are ignored and the call just reports true. A null intent with no projection returns
     * false and leaves the state unchanged; success moves the state to READY.
     */
    public boolean setIntentResult(Intent intent_result)
    {
        Log.d(TAG, "set intent result: " + intent_result);
        if ( (m_prj == null) && (intent_result != null) )
        {
            m_prj = m_proj_man.getMediaProjection(Activity.RESULT_OK, intent_result);
            if (m_prj == null)
                return false;
            m_intent_result = intent_result;
            m_state.set(STATE_READY);
        }
        return (m_prj != null);
    }

    /**
     * Requires READY. A width or height of zero or less falls back to the screen size; fps 0
     * becomes 15 and values above 60 are capped, so 90 gives an interval of 1000 / 60 = 16 ms.
     */
    public int startCapture(int width, int height, int fps)
    {
        if (m_state.get() != STATE_READY)
            return KDVRMC_ERROR_INVALID_STATE;

        if (width <= 0)
            width = m_window_width;
        if (height <= 0)
            height = m_window_height;

        if (fps == 0)
            fps = 15;
        else if (fps > 60)
            fps = 60;
        m_fps = fps;
        m_frame_intervalMs = 1000 / fps;

        // After stopCapture m_prj is null, so the projection is rebuilt from the saved consent
        // result; if that fails the state drops to IDLE.
        if (m_prj == null)
        {
            if (m_intent_result == null)
            {
                m_state.set(STATE_IDLE);
                return KDVRMC_ERROR_INVALID_STATE;
            }
            
            m_prj = m_proj_man.getMediaProjection(Activity.RESULT_OK, m_intent_result);
            if (m_prj == null)
            {
                m_state.set(STATE_IDLE);
                return KDVRMC_ERROR_INVALID_STATE;
            }
        }

        m_reader  = newReader(width, height);
        // Image callbacks run on mLoop, not on the caller's thread.
        m_reader.setOnImageAvailableListener(r -> {
            readFrame(r);
        }, mLoop);

        int display_flag = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
        
        try
        {
            m_display = m_prj.createVirtualDisplay("kdvrmc-JSCapture",
                width, height, m_window_density,
                display_flag,
                m_reader.getSurface(), null, mLoop);
            
            // Set before the timer starts so the state checks in triggerOnFrame and readFrame pass
            // from the first tick.
            m_state.set(STATE_RUNNING);
            m_frame_timer = new Timer();
            // First tick after 5 ms, then every m_frame_intervalMs on the Timer's own thread.
            m_frame_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    triggerOnFrame();
                }
            }, 5, m_frame_intervalMs);

            return KDVRMC_OK;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            // As when the projection cannot be rebuilt: nothing is kept, and setIntentResult must
            // run again.
            m_state.set(STATE_IDLE);
            if (m_frame_timer != null)
            {
                m_frame_timer.cancel();
                m_frame_timer = null;
            }
            if (m_display != null)
            {
                m_display.release();
                m_display = null;
            }
            m_prj.stop();
            m_prj = null;
            m_reader.close();
            m_reader = null;
            return KDVRMC_ERROR_START_SCREEN_CAPTURE_FAIL;
        }
    }

    /**
     * Does nothing below RUNNING. QUITING is set at once so readFrame and triggerOnFrame stop
     * working, the timer is cancelled on the caller's thread, and the display, projection and
     * reader are released on mLoop after any image callback already queued there. The state then
     * returns to READY, so startCapture can run again from the saved consent result.
     */
    public void stopCapture()
    {
        if (m_state.get() < STATE_RUNNING)
        {
            return;
        }

        m_state.set(STATE_QUITING);

        if (m_frame_timer != null)
        {
            m_frame_timer.cancel();
            m_frame_timer = null;
        }
        
        mLoop.post(() -> {
            if (m_display != null)
            {
                m_display.release();
                m_display = null;
            }
            if (m_prj != null)
            {
                m_prj.stop();
                m_prj = null;
            }
            if (m_reader != null)
            {
                m_reader.close();
                m_reader = null;
            }
            m_state.set(STATE_READY);

            // Queued frames and the last delivered frame go back to the pool under the queue's
            // monitor, so a later capture starts with an empty queue and no cached frame.
            synchronized (m_frame_queue)
            {
                for (VideoFrame f : m_frame_queue)
                {
                    m_frame_pool.put(f);
                }
                m_frame_queue.clear();
                m_frame_pool.put(m_frame_cache);
                m_frame_cache = null;
            }
        });
    }

    /**
     * Stamps the frame with delivery time, not capture time, then calls each listener; an
     * exception from one listener is swallowed so the rest still run.
     */
    private void runFrameListeners(VideoFrame frame)
    {
        frame.setTimestampMs(System.currentTimeMillis());
        for (VideoFrameListener lst: m_frame_listeners)
        {
            try {
                lst.onFrame(frame);
            } catch (Throwable e) { }
        }
    }

    /**
     * Runs on mLoop for each available image. An image is copied only if more than
     * m_frame_intervalMs - 5 ms passed since the last accepted one: at 30 fps (33 ms), an image 28
     * ms later is skipped and one 29 ms later is taken. With an empty pool the image is dropped
     * and m_prev_timeMs stays put. The image is closed in finally in every case, which frees the
     * reader's buffer.
     */
    private void readFrame(ImageReader reader)
    {
        Image image = null;
        
        if (m_state.get() != STATE_RUNNING)
            return;

        try
        {
            image = reader.acquireLatestImage();
            if (image == null)
                return;
            
            long currentTimeMs = System.currentTimeMillis();
            if (currentTimeMs > (m_prev_timeMs + m_frame_intervalMs - 5) )
            {
                VideoFrame frame = m_frame_pool.get();
                if (frame != null)
                {
                    m_prev_timeMs = currentTimeMs;
                    frame.readImage(image);
                    frame.setRotation(0);
                    
                    // Checked again because stopCapture may have begun while the image was being
                    // copied.
                    if (m_state.get() == STATE_RUNNING)
                    {
                        synchronized (m_frame_queue)
                        {
                            m_frame_queue.addFirst(frame);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if (image != null)
                image.close();
        }
    }

    /**
     * Runs on the Timer thread. It trims the queue to FRAME_LIMIT by returning the oldest frames
     * to the pool, then takes the oldest remaining one; e.g. with 7 queued, 2 go back to the pool,
     * the next one is taken and 4 stay queued. A newly taken frame replaces m_frame_cache, whose
     * old frame returns to the pool; with nothing new, the cached frame is delivered again, so
     * listeners see a steady rate.
     */
    private void triggerOnFrame()
    {
        VideoFrame frame = null;
        
        if (m_state.get() != STATE_RUNNING)
            return;

        synchronized (m_frame_queue)
        {
            while (m_frame_queue.size() > FRAME_LIMIT)
            {
                frame = m_frame_queue.removeLast();
                m_frame_pool.put(frame);
            }
            
            if (m_frame_queue.size() > 0)
                frame = m_frame_queue.removeLast();
        }
        
        if (frame != null)
        {
            m_frame_pool.put(m_frame_cache);
            m_frame_cache = frame;
        }

        if (m_frame_cache != null)
            runFrameListeners(m_frame_cache);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {

        // The intent's hash code only tells bindings apart in the log.
        Log.i(TAG, "screen capture service is bound. intent:" + intent.hashCode());
        return m_binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(TAG, "screen capture service is unbound. intent:" + intent.hashCode());
        return super.onUnbind(intent);
    }

    /**
     * Reads the real display size and density, then gets the projection manager and starts the
     * SCapture handler thread; a failure there is only logged, which can leave m_proj_man or mLoop
     * null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getRealMetrics(metrics);
        m_window_density = metrics.densityDpi;
        m_window_width = metrics.widthPixels;
        m_window_height = metrics.heightPixels;
        
        Log.i(TAG, String.format("service on create with screen: %dx%d, dpi:%d.",
            metrics.widthPixels, metrics.heightPixels, metrics.densityDpi));
        
        try
        {
            m_proj_man
                = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            m_state.set(STATE_IDLE);
            HandlerThread thread = new HandlerThread("SCapture");
            thread.start();
            mLoop = new Handler(thread.getLooper());
        }
        catch (Throwable t)
        {
            Log.w(TAG, "create service failed: " + t.getMessage());
        }
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "service on destroy.");
        // A running capture is torn down on mLoop before its thread quits; a projection that was
        // approved but not started is stopped here.
        if (m_state.get() == STATE_READY && m_prj != null)
        {
            m_prj.stop();
            m_prj = null;
        }
        stopCapture();
        if (mLoop != null)
        {
            mLoop.getLooper().quitSafely();
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * On API 26 and later it enters the foreground with a low-importance notification whose tap
     * opens the activity class named by SCREEN_CAPTURE_CLIENT_CLASS, or ScreenCaptureActivity when
     * that extra is absent. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            Notification.Builder builder = null;
            
            Class<?> compCls = (Class<?>)intent.getSerializableExtra(ScreenCaptureService.SCREEN_CAPTURE_CLIENT_CLASS);
            if (null != compCls)
            {
                Log.i(TAG, "service is working on commands of class: " + compCls.getName());
            }
            else
            {
                compCls = ScreenCaptureActivity.class;
            }

            builder = new Notification.Builder(this.getApplicationContext()); 
            Intent nfIntent = new Intent(this, compCls); 
    
            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                .setWhen(System.currentTimeMillis())
                ;

            String CHANNEL_ONE_ID = "kdvrmc-scap";
            String CHANNEL_ONE_NAME = "kdvrmc-SCapture";

            builder.setChannelId(CHANNEL_ONE_ID);

            Notification notification = builder.build(); 
            notification.defaults = Notification.DEFAULT_SOUND;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on each start; the notification refers to it through
            // CHANNEL_ONE_ID.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);

            startForeground(0xfff, notification);
        }

        return START_NOT_STICKY;
    }

    
    /**
     * to get a mediaprojection intent
     * @return intent
     */
    public Intent getIntent()
    {
        // The consent intent is made once and reused. None is made while a projection exists, and
        // the result is null when m_proj_man is null or creation threw.
        if (m_intent == null && m_prj == null)
        {
            if (m_proj_man != null)
            {
                try {
                    m_intent = m_proj_man.createScreenCaptureIntent();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
                
            }
        }
        return m_intent;
    }

    public int getState()
    {
        return m_state.get();
    }

    /**
     * Returned by onBind to every client; getService gives the bound client the service object
     * itself.
     */
    public class Binder extends android.os.Binder
    {
        public ScreenCaptureService getService()
        {
            return ScreenCaptureService.this;
        }
    }

    /**
     * Called on the frame Timer thread. The same frame may be delivered again and is returned to
     * the pool for reuse once replaced, so a listener must copy what it keeps.
     */
    public interface VideoFrameListener
    {
        void onFrame(VideoFrame frame);
    }

    /**
     * Null and an equal listener already present are ignored, so a listener is called once per
     * delivery.
     */
    public void addVideoFrameListener(VideoFrameListener listener)
    {
        if (listener == null)
            return;
        
        if (! m_frame_listeners.contains(listener))
        {
            m_frame_listeners.add(listener);
        }
    }

    public void removeVideoFrameListener(VideoFrameListener listener)
    {
        // Removing a listener that is not registered has no effect.
        if (listener != null)
        {
            m_frame_listeners.remove(listener);
        }
    }
}
