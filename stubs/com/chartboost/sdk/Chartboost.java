// Stand-in for the Chartboost SDK, which no registry here serves: shows no view of its own.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class Chartboost
{
    public enum CBFramework
    {
        CBFrameworkOther
    }

    public static void restrictDataCollection(Context context, boolean restrict)
    {
    }

    /**
     * Always false here; the SDK returns true when back closed an ad it showed.
     */
    public static boolean onBackPressed()
    {
        return false;
    }

    public static void onStart(Activity activity)
    {
        Log.i("Chartboost", "onStart");
    }

    public static void onResume(Activity activity)
    {
        Log.i("Chartboost", "onResume");
    }

    public static void onPause(Activity activity)
    {
        Log.i("Chartboost", "onPause");
    }

    public static void onStop(Activity activity)
    {
        Log.i("Chartboost", "onStop");
    }

    public static void onDestroy(Activity activity)
    {
        Log.i("Chartboost", "onDestroy");
    }
}
