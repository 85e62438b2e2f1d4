/*
 * Base class for the app's Robolectric tests. start builds the app's activity through create,
 * start, resume and window focus. When asked, it first registers a billing service object so that
 * the billing bind intent resolves and binds to it. engine reads the lines logged under "DP".
 * await pumps the main looper until a given line appears, for results that finish on other
 * threads.
 */
package com.melneno.sem;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StoreService;
import com.melneno.dp.DishpigActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the device would, optionally with the store's stand-in, and reads the engine's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
    StoreService store;
    ActivityController<DishpigActivity> controller;
    SEMActivity activity;

    /**
     * The fields are reassigned on each call. controller keeps hold of the activity's lifecycle so
     * tests can later pause, stop and destroy it.
     */
    final SEMActivity start(boolean withStore)
    {
        if (withStore) {
            Application app = RuntimeEnvironment.getApplication();
            store = new StoreService(app);
            store.addProduct("coins", "Coins", "A bag of coins", "$0.99");
            store.addProduct("no_ads", "No ads", "Removes the ads", "$1.99");
            // The bind intent needs both a resolvable service entry and a component mapped to the
            // binder, so that binding hands the helper this store object.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "InAppBillingService";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        controller = Robolectric.buildActivity(DishpigActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Runs the work posted to the main looper during startup before any test looks at the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<String> engine()
    {
        List<String> lines = new ArrayList<>();
        // Only the messages are kept, in log order, so tests can compare exact lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DP")) {
            lines.add(item.msg);
        }
        return lines;
    }

    // Lets the main looper run until the engine has been told the line, as the device would in time.
    static void await(String line) throws InterruptedException
    {
        // Tries up to 500 rounds, 10 ms apart, so at least five seconds, before failing with the
        // lines seen so far.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (engine().contains(line)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("The engine was not told: " + line + "; it was told " + engine());
    }
}
