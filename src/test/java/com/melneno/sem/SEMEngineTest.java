/*
 * Exercises SEMEngine's static bridge on a started activity without billing. The areas covered are
 * preferences, device facts, the rotation lock, intents for the store, website and sharing, the
 * review dialog, and runtime permissions. Started intents are read back in order with nextStarted,
 * and engine callbacks through AppRun's log lines.
 */
package com.melneno.sem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class SEMEngineTest extends AppRun
{
    /**
     * Each call removes the intent it returns, so successive calls walk the started activities in
     * order and return null when none are left.
     */
    private Intent nextStarted()
    {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void preferencesPersistAndInitialiseKeepsAStoredValue()
    {
        start(false);
        SEMEngine.setPreference("volume", 0.5f);
        // initialisePreference must keep the stored 0.5 but set the absent name.
        SEMEngine.initialisePreference("volume", 1f);
        SEMEngine.initialisePreference("name", "pig");
        SEMEngine.setPreference("sound", false);
        // Reads the activity's private preferences directly, to show that the value was written
        // there.
        assertEquals(0.5f, activity.getPreferences(Context.MODE_PRIVATE).getFloat("volume", 0f), 0f);
        assertEquals("pig", SEMEngine.getPreference("name", ""));
        assertFalse(SEMEngine.getPreference("sound", true));
        // An absent key returns the given default, here 7.
        assertEquals(7, SEMEngine.getPreference("level", 7));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void deviceFactsComeFromTheDevice()
    {
        start(false);
        // The flag is set on the shadow audio manager, so isMusicPlaying has to read the device's
        // state.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        assertEquals("fr", SEMEngine.getLanguageCode());
        assertEquals("fr_FR", SEMEngine.getLocaleCode());
        assertEquals("1.0", SEMEngine.getVersionString());
        assertFalse(SEMEngine.getDBCheck());
        assertTrue(SEMEngine.isMusicPlaying());
    }

    @Test
    public void rotationLockFollowsTheCurrentOrientation()
    {
        start(false);
        // The test screen starts in portrait, so the lock gives sensor portrait, and re-enabling
        // rotation returns to unspecified.
        SEMEngine.enableScreenAutoRotate(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        SEMEngine.enableScreenAutoRotate(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void storeAndWebsiteOpenAView()
    {
        start(false);
        // An empty id still opens a market page, for this app's own package.
        SEMEngine.goToStore("");
        assertEquals(Uri.parse("market://details?id=com.melneno.dishpig"), nextStarted().getData());
        SEMEngine.goToWebsite("https://example.com/dishpig");
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/dishpig"), web.getData());
    }

    @Test
    public void sharingWrapsASendIntentInAChooser()
    {
        start(false);
        // The mapping lets the type come from the extension. The name also contains an earlier
        // dot, yet png must still be found.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        SEMEngine.shareImage("Share", "", "/pictures/dish.pig.png");
        // The started intent is a chooser. Its wrapped send intent carries the file URI and,
        // because the text was empty, no text extra.
        Intent image = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", image.getType());
        assertEquals(Uri.parse("file:///pictures/dish.pig.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(image.hasExtra(Intent.EXTRA_TEXT));
        SEMEngine.shareText("Share", "My score");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("My score", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewDialogAnswersEachButton()
    {
        start(false);
        // The loop index is also the expected answer: positive is 0, neutral is 1 and negative is
        // 2.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (int answer = 0; answer < 3; answer++) {
            ShadowLog.clear();
            SEMEngine.requestAppReview("Rate", "Like it?", "Rate", "Later", "No thanks");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The dialog must not be cancelable, so only a button can answer it.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(buttons[answer]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("requestAppReivewResponse " + answer), engine());
        }
        // Only the positive answer opens the store page, so exactly one intent was started over
        // the three rounds.
        assertEquals(Uri.parse("market://details?id=com.melneno.dishpig"), nextStarted().getData());
        assertNull(nextStarted());
    }

    @Test
    public void permissionsAskOnlyForTheMissingAndAnswerWithTheGranted()
    {
        start(false);
        // Internet is granted beforehand, so only the camera must be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        String[] needed = {Manifest.permission.CAMERA, Manifest.permission.INTERNET};
        int first = SEMEngine.tryRequestPermissions(needed);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(first, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A repeated request gets a new code, so its answer can be told apart from the first.
        assertNotEquals(first, SEMEngine.tryRequestPermissions(needed));

        ShadowLog.clear();
        // The result also lists a permission that was never asked for, and denied. Only granted
        // entries are reported, so the engine hears camera alone.
        activity.onRequestPermissionsResult(first, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("onPermissionsResponse " + first + " " + Manifest.permission.CAMERA), engine());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once everything is granted, no request is made and -1 is returned.
        assertEquals(-1, SEMEngine.tryRequestPermissions(needed));
    }
}
