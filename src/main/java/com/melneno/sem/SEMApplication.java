/*
 * Stores the application context in a static field during onCreate, so getAppContext can serve
 * code that holds no Context.
 */
package com.melneno.sem;

import android.app.Application;
import android.content.Context;

public class SEMApplication extends Application
{
	private static Context appContext;

	public static Context getAppContext() { return appContext; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();
	}
}
