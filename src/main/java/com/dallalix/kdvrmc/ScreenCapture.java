/*
 * Drives screen capture for one context: it launches a permission activity, binds
 * ScreenCaptureService, and forwards captured frames to native code and an optional listener.
 * Below API 21 most entry points return early or report failure. A typical sequence is
 * construction, which may launch ScreenCaptureActivity, then bindScreenCapture, then start.
 * setIntentResult starts a capture requested earlier by start, but only when the service is
 * connected, the state is pending and the instance is active. An instance built with a
 * ScreenCaptureActivity as context is inactive: it binds, relays the approval result and never
 * starts or stops capture itself.
 */
package com.dallalix.kdvrmc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class ScreenCapture implements ScreenCaptureService.VideoFrameListener {
    private static final String TAG = "kdvrmc:JSCapture";

    private long _native_impl = 0;

    private Context m_ctx = null;
    private ServiceConnection m_connect = null;
    private Intent m_intent_result = null;
    private ScreenCaptureService m_service = null;
    private Class<?> m_component_class = null;

    private int m_width = 0;
    private int m_height = 0;
    private int m_fps = 0;
    private Runnable m_onNeedsApproveListener = null;
    private ScreenCaptureService.VideoFrameListener m_frame_listener = null;
    /**
     * Capture progress: 0 idle, 1 start requested but not yet running, 2 capture started with the
     * service. getState reports the service's state instead.
     */
    private int m_state = 0;
    /**
     * True below API 21 or when the context is a ScreenCaptureActivity; an inactive instance never
     * launches the activity, start returns INVALID_STATE and stop does nothing.
     */
    private boolean m_inactive = true;
    /**
     * Records whether the permission activity was launched successfully; start relaunches it only
     * when this is true.
     */
    private boolean m_hasActivity = false;

    /**
     * Upper bound for the longer capture side; start scales larger requests down to it.
     */
    private static final int MAX_WIDTH = 1920;

    public ScreenCapture(Context ctx) {
        // return if api level < 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, String.format("android api-%d does not support screen capture.", Build.VERSION.SDK_INT));
            m_inactive = true;
            m_hasActivity = false;
            m_ctx = null;
            m_service = null;
            m_connect = null;
            m_state = 0;
            return;
        }
        m_ctx = ctx;
        // The context's class is passed to the service as an extra on API 26 and later.
        m_component_class = ctx.getClass();
        Log.d(TAG, "bind screen capture service with: " + m_component_class.getName());
        m_state = 0;
        m_inactive = ScreenCaptureActivity.class.isInstance(m_ctx);

        // 检测用户是否赋予屏幕捕获，如果没有赋予的话，这里会弹出权限请求窗体.
        startSCapActivity();
    }

    private void startSCapActivity() {
        if (m_inactive) {
            return;
        }
        Intent permit = new Intent(m_ctx, ScreenCaptureActivity.class);
        // NEW_TASK is needed because the context need not be an Activity.
        permit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            m_ctx.startActivity(permit);
            m_hasActivity = true;
        } catch (Throwable t) {
            Log.w(TAG, "Unable to start activity class {" + ScreenCaptureActivity.class.getName()
                    + "}; have you declared this activity in your AndroidManifest.xml? "
                    + "original error: " + t.getMessage());
            m_hasActivity = false;
        }
    }

    public void bindScreenCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        m_connect = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "service connected: " + hashCode());
                ScreenCaptureService.Binder binder = (ScreenCaptureService.Binder) service;
                m_service = binder.getService();

                if (m_service != null) {
                    // A result that arrived before the connection is handed over now, starting a
                    // capture that waits for it. Without one, the approval callback is asked to show
                    // the dialog.
                    if (m_intent_result != null) {
                        // if ready, whatever, call this here;
                        setIntentResult(m_intent_result);
                    } else if (m_onNeedsApproveListener != null) {
                        try {
                            m_onNeedsApproveListener.run();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "service disconnected: " + hashCode());
                // Only the reference is dropped and m_state is left as is, so isReady and getState
                // fall back to false and 0.
                m_service = null; // release service instance.
            }
        };

        Intent it = new Intent(m_ctx, ScreenCaptureService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            it.putExtra(ScreenCaptureService.SCREEN_CAPTURE_CLIENT_CLASS, m_component_class);
        }

        // 绑定服务实例
        try {
            // BIND_AUTO_CREATE creates the service if needed. startService is called even when
            // binding fails, so the service is also started, not only bound.
            if (!m_ctx.bindService(it, m_connect, Context.BIND_AUTO_CREATE)) {
                Log.w(TAG, "Unable to bind service class {" + ScreenCaptureService.class.getName()
                        + "}; have you declared this service in your AndroidManifest.xml?");
            }
            m_ctx.startService(it);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * The context is cleared too, so getScreenWidth and getScreenHeight return 0 afterwards.
     */
    public void unbindScreenCapture() {
        if (m_ctx != null && m_connect != null) {
            m_ctx.unbindService(m_connect);
        }
        m_ctx = null;
        m_connect = null;
        m_service = null;
    }

    public boolean isReady() {
        if (m_service != null) {
            return m_service.isReady();
        }
        return false;
    }

    public Intent getIntent() {
        if (m_service != null) {
            return m_service.getIntent();
        }
        return null;
    }

    public void setOnNeedsApproveListener(Runnable needsApprove) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        m_onNeedsApproveListener = needsApprove;
    }

    // TODO: 不同客户请求时，可能需要创建不同的 media project.
    public boolean setIntentResult(Intent intentResult) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        // The intent is stored first so a later service connection can hand it over. Without a
        // service the call reports true, and the real check waits until onServiceConnected passes
        // the stored intent to the service.
        m_intent_result = intentResult;
        boolean result = false;
        if (m_service != null) {
            result = m_service.setIntentResult(m_intent_result);
            // Capture starts here only for a start request still pending in state 1; the size and
            // fps come from that earlier start call.
            if (result && m_state == 1 && !m_inactive) {
                m_service.addVideoFrameListener(this);
                int status = m_service.startCapture(m_width, m_height, m_fps);
                if (status == ScreenCaptureService.KDVRMC_OK) {
                    m_state = 2;
                } else {
                    m_state = 0;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns a ScreenCaptureService status code. When the service is not ready it only relaunches
     * the permission activity and reports OK, leaving state 1 so capture can begin once the
     * approval result reaches setIntentResult.
     */
    public int start(int width, int height, int fps) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ScreenCaptureService.KDVRMC_ERROR_START_SCREEN_CAPTURE_FAIL;
        }
        if (m_inactive) {
            return ScreenCaptureService.KDVRMC_ERROR_INVALID_STATE;
        }
        m_state = 1;
        m_width = width;
        m_height = height;
        int long_side = width;
        int short_side = height;
        int exchanged = 0;
        // Sides are swapped for portrait requests so the limit applies to the longer side while
        // orientation is kept.
        if (height > width) {
            long_side = height;
            short_side = width;
            exchanged = 1;
        }

        // scale the longer side down to MAX_WIDTH, keeping the aspect ratio
        if (long_side > MAX_WIDTH) {
            // Example: 1080x2400 is portrait with ratio 0.8, giving 864 and 1920, so the width
            // becomes align_64(864) = 832 and the height align_16(1920) = 1920. Sizes already
            // within the limit keep their exact values with no alignment.
            float ratio = (float) MAX_WIDTH / long_side;
            long_side = (int) (long_side * ratio);
            short_side = (int) (short_side * ratio);
            if (exchanged == 0) {
                m_width = align_64(long_side);
                m_height = align_16(short_side);
            } else {
                m_width = align_64(short_side);
                m_height = align_16(long_side);
            }
            Log.d(TAG, String.format("adjust size: %dx%d --> %dx%d", width, height, m_width, m_height));
        }
        m_fps = fps;
        int res = ScreenCaptureService.KDVRMC_ERROR_INVALID_STATE;
        // do start service(or activity) & capture.
        if (!isReady()) {
            if (m_hasActivity) {
                // need approve.
                // if m_service == null, assign width & height and fps before.
                startSCapActivity();
                res = ScreenCaptureService.KDVRMC_OK; // assume success.
            } else {
                res = ScreenCaptureService.KDVRMC_ERROR_INVALID_STATE; // invalid action.
            }
        } else {
            m_service.addVideoFrameListener(this);
            // Uses the possibly adjusted size with the caller's fps.
            res = m_service.startCapture(m_width, m_height, fps);
            if (res == ScreenCaptureService.KDVRMC_OK) {
                m_state = 2;
            } else {
                m_state = 0;
            }
        }
        return res;
    }

    public void stop() {
        if (m_inactive) {
            return;
        }
        // The listener is removed after stopping so no further frames reach this object; the state
        // returns to 0 even without a service.
        if (m_service != null) {
            m_service.stopCapture();
            m_service.removeVideoFrameListener(this);
        }
        m_state = 0;
    }

    public void setVideoFrameListener(ScreenCaptureService.VideoFrameListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        m_frame_listener = listener;
    }

    public int getScreenWidth() {
        if (m_ctx != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) m_ctx.getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics gives the full display size, including system bars.
            wm.getDefaultDisplay().getRealMetrics(metrics);
            return metrics.widthPixels;
        }
        return 0;
    }

    public int getScreenHeight() {
        if (m_ctx != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) m_ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metrics);
            return metrics.heightPixels;
        }
        return 0;
    }

    public int getState() {
        // Reports the service's own state rather than m_state, and 0 when no service is connected.
        if (m_service != null) {
            return m_service.getState();
        }
        return 0;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Native code receives each frame before the optional Java listener, and its return value
        // is ignored.
        _onFrame(frame);
        if (m_frame_listener != null) {
            m_frame_listener.onFrame(frame);
        }
    }

    private static int align_64(int src) {
        // Clears the low six bits, rounding down to a multiple of 64; for example, 900 becomes
        // 896.
        return (src & (~0x3F));
    }

    private static int align_16(int src) {
        // Rounds down to a multiple of 16; for example, 1080 becomes 1072.
        return (src & (~0xF));
    }

    private native int _onFrame(VideoFrame frame);

    /**
     * Passes the outcome of the permission dialog to native code; ScreenCaptureActivity calls it
     * after handling the dialog result.
     */
    public final void reportApproveResult(boolean result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Log.d(TAG, "report approve result: " + result);
        _reportApproveResult(result);
    }

    private final native void _reportApproveResult(boolean result);

}
