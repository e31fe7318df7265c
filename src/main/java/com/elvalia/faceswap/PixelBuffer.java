/*
 * Creates an offscreen EGL pbuffer of the given size with a GLES 2 context and makes it current on
 * the constructing thread. The constructor goes display, config, context, surface, then
 * make-current, each step using the one before. setRenderer then feeds that context's GL and
 * config to a renderer as a surface would.
 */
package com.elvalia.faceswap;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * An offscreen EGL pbuffer surface of the given size with a current GLES 2 context, in which the
 * renderer set by setRenderer works.
 */
public class PixelBuffer {
    /**
     * Attribute keys for eglCreateContext and eglChooseConfig that EGL10 does not define.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    final int width, height;
    final String path;
    final GL10 gl;
    final EGLConfig config;

    public PixelBuffer(int width, int height, String path) {
        this.width = width;
        this.height = height;
        this.path = path;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, new int[]{EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE}, configs, 1, new int[1]);
        // Only the first matching config is requested and used.
        config = configs[0];

        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        EGLSurface surface = egl.eglCreatePbufferSurface(display, config,
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        // Binds context and surface to the calling thread, so GL work through gl must run on that
        // thread.
        egl.eglMakeCurrent(display, surface, surface, context);
        gl = (GL10) context.getGL();
    }

    /**
     * Calls onSurfaceCreated and then onSurfaceChanged once, in GLSurfaceView's order; onDrawFrame
     * is left to the caller.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        renderer.onSurfaceCreated(gl, config);
        renderer.onSurfaceChanged(gl, width, height);
    }
}
