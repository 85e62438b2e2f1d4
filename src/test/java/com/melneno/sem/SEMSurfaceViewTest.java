/*
 * Drives the started activity's SEMSurfaceView and its renderer by hand under Robolectric and
 * compares the engine calls that engine() reads back; ShadowLog is cleared first so lines logged
 * during startup stay out of that list.
 */
package com.melneno.sem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class SEMSurfaceViewTest extends AppRun
{
    /**
     * Index 0 gets id 3 at (10, 20) and index 1 gets id 5 at (11, 21), so the logged lines tell
     * the two pointers apart.
     */
    private static MotionEvent twoPointers(int action)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = 3 + 2 * i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + i;
            coords[i].y = 20 + i;
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchSendsTheActingPointerOrEveryPointer()
    {
        SEMSurfaceView view = (SEMSurfaceView) shadowOf(start(false)).getContentView();
        ShadowLog.clear();
        // Putting index 1 into the pointer-index bits makes the pointer with id 5 the acting one.
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
        // Lines read id, action, x, y: the pointer-down sends only id 5 with the masked action 5,
        // and the move (action 2) sends both pointers.
        assertEquals(List.of("onTouchEvent 5 5 11 21", "onTouchEvent 3 2 10 20", "onTouchEvent 5 2 11 21"), engine());
    }

    @Test
    public void rendererPassesTheSurfaceToTheEngine()
    {
        SEMRenderer renderer = ((SEMSurfaceView) shadowOf(start(false)).getContentView()).getRenderer();
        ShadowLog.clear();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        assertEquals(List.of("nativeOnSurfaceCreated", "nativeOnSurfaceChanged 800 480", "nativeOnDrawFrame"), engine());
    }
}
