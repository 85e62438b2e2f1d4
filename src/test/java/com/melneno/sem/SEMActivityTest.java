/*
 * Checks that startup calls the engine in a fixed order and sets up the surface, ads and billing.
 * It also checks that lifecycle and focus changes reach the engine and the ads log. Destroying the
 * activity must unregister the purchases-updated receiver and unbind the billing connection, and
 * back must finish the activity.
 */
package com.melneno.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class SEMActivityTest extends AppRun
{
    @Test
    public void startHandsTheEngineItsSetupAndShowsTheSurface() throws Exception
    {
        start(false);
        List<String> calls = new ArrayList<>();
        for (String line : engine()) {
            // Keeps only the first word of each line, so arguments such as paths do not affect the
            // order check.
            calls.add(line.split(" ")[0]);
        }
        assertEquals(List.of("setAssetManager", "setInternalRoot", "setExternalRoot", "nativeSetScreenScale",
                "nativeInitialise", "createGame", "activityCreated", "onResume", "onGainFocus"), calls);
        assertTrue(engine().contains("setInternalRoot " + activity.getFilesDir().getCanonicalPath()));
        assertTrue(RuntimeEnvironment.getApplication() instanceof SEMApplication);
        assertTrue(shadowOf(activity).getContentView() instanceof SEMSurfaceView);
        assertNotNull(activity.adManager);
        assertNotNull(activity.iapHandler);
    }

    @Test
    public void lifecycleReachesEngineAndAdsAndDestroyReleasesBilling()
    {
        start(true);
        // Captured up front so the unbind check compares the exact connection even if the helper
        // later clears its field, as dispose does.
        ServiceConnection connection = activity.iapHandler.helper.serviceConnection;
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(updated));
        ShadowLog.clear();
        controller.pause().resume();
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        assertEquals(List.of("onPause", "onResume", "onLoseFocus", "onGainFocus"), engine());
        // Exactly two lines under the ads tag are expected across this pause, resume and focus
        // sequence.
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());

        controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(updated));
        // Checking the shadow's unbound list confirms that this very connection was released on
        // destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(connection));
    }

    @Test
    public void backFinishesTheActivity()
    {
        start(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
