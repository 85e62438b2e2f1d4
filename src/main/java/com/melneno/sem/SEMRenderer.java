/*
 * Forwards each GLSurfaceView renderer callback straight to native code, so all GL setup and
 * drawing happen in native functions on the render thread.
 */
package com.melneno.sem;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SEMRenderer implements GLSurfaceView.Renderer
{
    public static native void nativeOnSurfaceCreated();

    public static native void nativeOnSurfaceChanged(int w, int h);

    public static native void nativeOnDrawFrame();

    public static native void nativeSetScreenScale(float scale);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        nativeOnSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // The native side receives the new surface size in pixels on creation and on every resize.
        nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        nativeOnDrawFrame();
    }
}
