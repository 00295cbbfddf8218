/*
 * Runs screen capture end to end on Robolectric. On the client side, ScreenCapture starts
 * ScreenCaptureActivity to ask for permission and binds ScreenCaptureService. The activity passes
 * the system's answer to the service, which mirrors the screen into an ImageReader whose pictures
 * come back to the client as VideoFrames. Before each test, setUpHost makes a fresh service and
 * routes binds to it. Idling the main looper delivers activity starts and service connections,
 * while idleService runs the service's own handler. Service states seen here are 0 without a
 * projection, 1 holding one, and 2 capturing.
 */
package com.dallalix.kdvrmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(DeviceTestRunner.class)
@Config(shadows = ShadowPlanesImageReader.class)
public class ScreenCaptureTest {
    static {
        System.loadLibrary("kdvrmc");
    }

    private Application app;
    private ScreenCaptureService service;
    /**
     * Each delivered frame is recorded as width × 10000 + height, so 1920x1072 is 19201072.
     */
    private final List<Integer> sizes = new CopyOnWriteArrayList<>();

    /** The change that asks a projection for a callback, enabled for apps targeting SDK 34 up. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    /**
     * The host's part: the app targets SDK 30 (this code predates the PendingIntent flags of 31
     * and the projection callback of 34) and the system's compat changes follow it; the service's
     * binder answers the bind intent.
     */
    @Before
    public void setUpHost() {
        // Cleared so that each test's activity starts with the dialog not yet shown.
        ReflectionHelpers.setStaticField(ScreenCaptureActivity.class, "m_shown_approve_diag", false);
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 30;
        // Every compat change reads as enabled except the projection-callback one, which follows
        // the target SDK, so raising targetSdkVersion to 34 mid-test turns it on.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != MEDIA_PROJECTION_REQUIRES_CALLBACK || app.getApplicationInfo().targetSdkVersion >= 34;
            }
        });
        service = Robolectric.buildService(ScreenCaptureService.class).create().get();
        // Binds to ScreenCaptureService resolve to this already-created service's binder, so the
        // client and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenCaptureService.class), service.onBind(new Intent()));
    }

    /** The system's answer to the permission dialog, carrying a projection token. */
    private static Intent projectionResult() {
        Binder token = new Binder();
        // The token answers as an IMediaProjection that always claims to be valid and returns
        // itself as its binder.
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public android.os.IBinder asBinder() {
                return token;
            }
        }, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }

    /** The permission activity as the system starts it; returns its request for the dialog. */
    private ShadowActivity.IntentForResult startPermissionActivity(ActivityController<ScreenCaptureActivity> controller) {
        controller.create();
        // Idling the main looper runs what onCreate posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    private void answer(ActivityController<ScreenCaptureActivity> controller, ShadowActivity.IntentForResult request,
                        int resultCode, Intent data) {
        shadowOf(controller.get()).receiveResult(request.intent, resultCode, data);
    }

    private ScreenCapture boundClient() {
        ScreenCapture capture = new ScreenCapture(app);
        capture.setVideoFrameListener(f -> sizes.add(f.getWidth() * 10000 + f.getHeight()));
        capture.bindScreenCapture();
        // The bind connects only once the main looper runs; without idling, the client would not
        // be connected yet.
        shadowOf(Looper.getMainLooper()).idle();
        return capture;
    }

    /** The device's part: a picture lands in the mirror, and capture hands it on at its fps. */
    private void postPicture(int width, int height) throws InterruptedException {
        ImageReader reader = ReflectionHelpers.getField(service, "m_reader");
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        // A direct RGBA buffer with a row stride of width × 4 and a pixel stride of 4, for example
        // 1280 × 4 = 5120 bytes per row.
        ShadowPlanesImageReader.of(reader).deliver(new TestImage(PixelFormat.RGBA_8888, width, height, 0, rgba, width * 4, 4));
        // Waits up to 2 seconds for the first frame to arrive through the capture path.
        for (int i = 0; i < 100 && sizes.isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    private void idleService() {
        Handler loop = ReflectionHelpers.getField(service, "mLoop");
        // Stop is handled on the service's own looper, which must be idled before the state is
        // read.
        shadowOf(loop.getLooper()).idle();
    }

    @Test
    public void approvalGivesTheServiceAProjection() {
        new ScreenCapture(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenCaptureActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class);
        ShadowActivity.IntentForResult request = startPermissionActivity(controller);
        assertNotNull(request);
        assertEquals(100, request.requestCode);
        // Ready only once the dialog's result arrives.
        assertFalse(service.isReady());

        answer(controller, request, Activity.RESULT_OK, projectionResult());
        assertTrue(service.isReady());
        assertEquals(1, service.getState());
        assertTrue(logged("report approve result: true"));
        // After reporting the result, the activity finishes itself.
        assertTrue(controller.get().isFinishing());

        // A later client is asked again, as the projection may need a new approval.
        assertEquals(100, startPermissionActivity(Robolectric.buildActivity(ScreenCaptureActivity.class)).requestCode);
    }

    @Test
    public void cancelReportsFalseAndLeavesTheServiceNotReady() {
        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class);
        answer(controller, startPermissionActivity(controller), Activity.RESULT_CANCELED, null);
        assertFalse(service.isReady());
        assertTrue(logged("report approve result: false"));
    }

    @Test
    public void capturesScaledFramesStopsAndStartsAgain() throws Exception {
        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class);
        answer(controller, startPermissionActivity(controller), Activity.RESULT_OK, projectionResult());
        ScreenCapture capture = boundClient();

        // A start with a projection returns 0 and moves to state 2. Stop then returns to state 1,
        // keeping the projection for the second start.
        assertEquals(0, capture.start(2560, 1440, 30));
        assertEquals(2, service.getState());
        postPicture(1920, 1072);
        assertEquals(1920 * 10000 + 1072, (int) sizes.get(0));

        capture.stop();
        idleService();
        assertEquals(1, service.getState());
        sizes.clear();
        // A portrait request after a landscape one starts capture again with the same projection.
        assertEquals(0, capture.start(1440, 2560, 30));
        postPicture(1024, 1920);
        assertEquals(1024 * 10000 + 1920, (int) sizes.get(0));
        capture.stop();
    }

    @Test
    public void waitingClientStartsCaptureWhenHandedTheResult() throws Exception {
        ScreenCapture capture = boundClient();
        assertEquals(0, capture.start(1280, 720, 30));
        // A start without a projection still returns 0 but leaves state 0; handing the result over
        // starts the pending capture.
        assertEquals(0, service.getState());

        assertTrue(capture.setIntentResult(projectionResult()));
        assertEquals(2, service.getState());
        postPicture(1280, 720);
        assertEquals(1280 * 10000 + 720, (int) sizes.get(0));
        capture.stop();

        DisplayMetrics metrics = new DisplayMetrics();
        ((android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        // The screen size is the display's real metrics.
        assertEquals(metrics.widthPixels, capture.getScreenWidth());
        assertEquals(metrics.heightPixels, capture.getScreenHeight());
    }

    @Test
    public void clientHandedTheResultBeforeItsConnectionStartsCaptureOnConnect() {
        ScreenCapture capture = new ScreenCapture(app);
        capture.bindScreenCapture();
        // Both the start and the result land before the connection. The service gets them only
        // when the looper runs, and it still ends up capturing.
        assertEquals(0, capture.start(1280, 720, 30));
        assertTrue(capture.setIntentResult(projectionResult()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getState());
        capture.stop();
    }

    @Test
    public void listenerAddedWhileFramesAreDeliveredGetsFrames() throws Exception {
        List<VideoFrame> late = new CopyOnWriteArrayList<>();
        ScreenCaptureService.VideoFrameListener lateListener = late::add;
        // The first listener adds the second from inside a delivery. Adding a listener while
        // frames are handed out must therefore be allowed, and later frames must reach the new
        // one.
        service.addVideoFrameListener(f -> service.addVideoFrameListener(lateListener));
        ScreenCapture capture = boundClient();
        assertTrue(capture.setIntentResult(projectionResult()));
        assertEquals(0, capture.start(1280, 720, 30));
        postPicture(1280, 720);
        for (int i = 0; i < 100 && late.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse(late.isEmpty());
        capture.stop();
    }

    @Test
    public void failedStartReleasesTheProjectionAndANewApprovalStartsAgain() {
        ScreenCapture capture = boundClient();
        assertTrue(capture.setIntentResult(projectionResult()));
        // With target 34 the callback change is on, so start returns -12 and the projection is
        // dropped.
        app.getApplicationInfo().targetSdkVersion = 34; // the display now asks for a projection callback
        assertEquals(-12, capture.start(1280, 720, 30));
        assertNull(ReflectionHelpers.getField(service, "m_prj"));

        app.getApplicationInfo().targetSdkVersion = 30;
        // A fresh result brings a new projection, and start succeeds again.
        assertTrue(capture.setIntentResult(projectionResult()));
        assertEquals(0, capture.start(1280, 720, 30));
        capture.stop();
    }

    @Test
    public void destroyReleasesTheCaptureAndItsThread() throws Exception {
        ScreenCapture capture = boundClient();
        assertTrue(capture.setIntentResult(projectionResult()));
        assertEquals(0, capture.start(1280, 720, 30));
        ImageReader reader = ReflectionHelpers.getField(service, "m_reader");
        Handler loop = ReflectionHelpers.getField(service, "mLoop");

        // onDestroy must end the service's looper thread, close the reader and clear the frame
        // timer.
        service.onDestroy();
        // Joined for up to 2 seconds before checking that the thread has ended.
        loop.getLooper().getThread().join(2000);
        assertFalse(loop.getLooper().getThread().isAlive());
        assertTrue(ShadowPlanesImageReader.of(reader).closed);
        assertNull(ReflectionHelpers.getField(service, "m_frame_timer"));
    }

    @Test
    public void startCommandPostsTheForegroundNotification() {
        // bindScreenCapture also starts the service; that start command is passed to
        // onStartCommand by hand.
        new ScreenCapture(app).bindScreenCapture();
        Intent command = shadowOf(app).getNextStartedService();
        service.onStartCommand(command, 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("kdvrmc-scap", notification.getChannelId());
    }

    private static boolean logged(String message) {
        // Matches a message under any tag.
        return ShadowLog.getLogs().stream().anyMatch(l -> message.equals(l.msg));
    }
}
