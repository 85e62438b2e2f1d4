/*
 * Provides the game's OpenGL ES 2.0 surface and input. It installs the native-backed renderer and
 * forwards each touch pointer's id, masked action and coordinates to SEMEngine.
 */
package com.melneno.sem;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public final class SEMSurfaceView extends GLSurfaceView
{
    private SEMRenderer renderer;

    public SEMSurfaceView(Context context)
    {
        super(context);

        // The client version must be set before setRenderer so the context is created for ES 2.0.
        setEGLContextClientVersion(2);

        renderer = new SEMRenderer();

        setRenderer(renderer);
    }

    public final SEMRenderer getRenderer()
    {
        return renderer;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e)
    {
        final int action = e.getActionMasked();

        switch (action) {
            // Down and up events report only the pointer that changed, found through the action
            // index.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                SEMEngine.onTouchEvent(
                        e.getPointerId(e.getActionIndex()),
                        action,
                        e.getX(e.getActionIndex()),
                        e.getY(e.getActionIndex()));
                break;
            // Move and cancel events cover all pointers, so each active pointer is reported with
            // the same action.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    SEMEngine.onTouchEvent(
                            e.getPointerId(i), action, e.getX(i), e.getY(i));
                }
                break;
        }

        // Returning true for every event, including ignored actions, keeps the view receiving the
        // rest of each gesture.
        return true;
    }
}
