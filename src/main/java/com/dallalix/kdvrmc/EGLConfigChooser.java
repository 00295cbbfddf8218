/*
 * Picks an EGL config for an OpenGL ES 2 GLSurfaceView by asking EGL for every config at least as
 * large as the six requested channel, depth and stencil sizes, then returning the first one whose
 * sizes equal them exactly. EGL is queried twice: once for the count, then again to fill an array
 * of that length. When nothing qualifies or nothing matches exactly, chooseConfig throws
 * IllegalArgumentException instead of returning null.
 */
package com.dallalix.kdvrmc;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2 config whose red, green, blue, alpha, depth and stencil sizes are
 * exactly the ones given.
 */
public class EGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Renderable-type bit sent with EGL_RENDERABLE_TYPE, so only configs usable by ES 2 contexts
     * come back.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int mRedSize;
    private final int mGreenSize;
    private final int mBlueSize;
    private final int mAlphaSize;
    private final int mDepthSize;
    private final int mStencilSize;

    public EGLConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        mRedSize = r;
        mGreenSize = g;
        mBlueSize = b;
        mAlphaSize = a;
        mDepthSize = depth;
        mStencilSize = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // The sizes asked for here are minimums; the exact match is picked from what comes back.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, mRedSize,
                EGL10.EGL_GREEN_SIZE, mGreenSize,
                EGL10.EGL_BLUE_SIZE, mBlueSize,
                EGL10.EGL_ALPHA_SIZE, mAlphaSize,
                EGL10.EGL_DEPTH_SIZE, mDepthSize,
                EGL10.EGL_STENCIL_SIZE, mStencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // The first call passes a null array only to learn how many configs qualify; a failed call
        // or a count of zero ends here.
        if (!egl.eglChooseConfig(display, attribs, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("no EGL config for OpenGL ES 2");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attribs, configs, count[0], count);
        // The list is walked in EGL's order. With sizes 8,8,8,8,16,0, a config reporting
        // 8,8,8,8,24,0 is skipped even though EGL returned it, and the first exact match wins.
        for (EGLConfig config : configs) {
            if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
                    && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
                    && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
                    && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize
                    && attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) == mDepthSize
                    && attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) == mStencilSize) {
                return config;
            }
        }
        throw new IllegalArgumentException("no EGL config with the sizes asked for");
    }

    /**
     * Reads one attribute. A failed query yields 0, which can only match a requested size of 0.
     */
    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
