/*
 * Sets up a GLSurfaceView with its own EGL config chooser, window surface factory and context
 * factory, an opaque surface, and a GlSurfViewRender renderer that draws only on request. isInited
 * and initRender pass straight through to that renderer.
 */
package com.dallalix.kdvrmc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * VideoSurfaceView.
 *
 * This view is for GlSurfViewRender.
 */
public class VideoSurfaceView extends GLSurfaceView {

    /**
     * VideoSurfaceView construction.
     *
     * @param context
     */
    public VideoSurfaceView(Context context) {
        super(context);
        configureEGL();
    }

    /**
     * VideoSurfaceView construction.
     *
     * @param context
     * @param attrs
     */
    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureEGL();
    }

    private GlSurfViewRender mRenderer;

    /**
     * Configure our own EGL stuff.
     */
    private void configureEGL() {
        // GLSurfaceView requires the EGL factories to be set before setRenderer, and setRenderMode
        // only after it.
        setEGLConfigChooser(new com.dallalix.kdvrmc.EGLConfigChooser(8, 8, 8, 8, 0, 0));
        setEGLWindowSurfaceFactory(new com.dallalix.kdvrmc.EGLWindowSurfaceFactory());
        setEGLContextFactory(new com.dallalix.kdvrmc.EGLContextFactory());
        getHolder().setFormat(PixelFormat.OPAQUE);
        mRenderer = new GlSurfViewRender();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Gives the renderer this view; in when-dirty mode a redraw happens only on requestRender.
        mRenderer.setGLSurfaceView(this);
    }

    // public utils.
    public boolean isInited() {
        return mRenderer.isInited();
    }

    // public utils.
    public void initRender() {
        mRenderer.init();
    }

}
