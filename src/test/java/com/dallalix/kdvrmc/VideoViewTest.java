/*
 * Robolectric tests, run under the project's DeviceTestRunner, check VideoSurfaceView and
 * GlSurfViewRender: the view's EGL factories, renderer and on-demand render mode, and the
 * renderer's path from surface creation through frame delivery, orientation settings and destroy.
 * Views are built from the Robolectric application context, and CountingView records render
 * requests so tests can count them.
 */
package com.dallalix.kdvrmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(DeviceTestRunner.class)
public class VideoViewTest {
    static {
        // The native library is loaded once, when the test class initializes, before any test
        // builds a view or renderer.
        System.loadLibrary("kdvrmc");
    }

    /** A plain GLSurfaceView of the app's, counting the renders it is asked for. */
    static class CountingView extends GLSurfaceView {
        int renders;

        CountingView(Context context) {
            super(context);
        }

        @Override
        public void requestRender() {
            // Counting without calling super means no GL thread is asked to draw.
            renders++;
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void videoSurfaceViewUsesTheProjectsEglAndRenderer() {
        VideoSurfaceView view = new VideoSurfaceView(context());
        // GLSurfaceView keeps these fields private, so reflection reads them to show the project's
        // chooser and factories were installed.
        assertTrue(ReflectionHelpers.getField(view, "mEGLConfigChooser") instanceof EGLConfigChooser);
        assertTrue(ReflectionHelpers.getField(view, "mEGLWindowSurfaceFactory") instanceof EGLWindowSurfaceFactory);
        assertTrue(ReflectionHelpers.getField(view, "mEGLContextFactory") instanceof EGLContextFactory);
        GlSurfViewRender renderer = ReflectionHelpers.getField(view, "mRenderer");
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        assertFalse(view.isInited());
        // initRender is what turns isInited true and gives the renderer a listener.
        view.initRender();
        assertTrue(view.isInited());
        assertTrue(renderer.getListener() != null);
    }

    @Test
    public void plainViewIsConfiguredOnceAndAskedToRenderEachFrame() {
        CountingView first = new CountingView(context());
        CountingView second = new CountingView(context());
        GlSurfViewRender renderer = new GlSurfViewRender();
        renderer.setGLSurfaceView(first);
        renderer.setGLSurfaceView(second);
        assertTrue(ReflectionHelpers.getField(first, "mEGLConfigChooser") instanceof EGLConfigChooser);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, first.getRenderMode());
        // A null GL thread shows setRenderer never ran on the second view, so the renderer stays
        // bound to the first.
        assertNull(ReflectionHelpers.getField(second, "mGLThread"));

        // The GL callbacks are called directly on the test thread with null GL objects.
        renderer.onSurfaceCreated(null, null);
        assertTrue(renderer.isInited());
        renderer.onSurfaceChanged(null, 640, 480);
        assertTrue(renderer.isEmptyFrame());
        // A 2x2 frame takes a 4-byte first plane (2*2) and 1-byte second and third planes
        // ((2/2)*(2/2)); delivering it requests one render from the first view only.
        renderer.putFrame(2, 2, new byte[4], new byte[1], new byte[1], 90);
        assertFalse(renderer.isEmptyFrame());
        assertEquals(1, first.renders);
        assertEquals(0, second.renders);
        renderer.onDrawFrame(null);

        renderer.setDirection(2);
        renderer.setFlip(1);
        assertEquals(2, renderer.getDirection());
        assertEquals(1, renderer.getFlip());

        renderer.destroy();
        assertFalse(renderer.isInited());
        assertNull(renderer.getListener());
    }

    @Test
    public void surfaceChangedInitsARendererNotCreatedYet() {
        GlSurfViewRender renderer = new GlSurfViewRender();
        // onSurfaceChanged alone, without onSurfaceCreated first, still leaves the renderer
        // inited.
        renderer.onSurfaceChanged(null, 320, 240);
        assertTrue(renderer.isInited());
    }
}
