/*
 * Concrete activity that supplies the settings the shared base activity asks for: a fixed version
 * name, ad identifiers read from string resources, a single placement id and three fixed key
 * fragments. It also loads the native library named DP when the class is first initialised.
 */
package com.melneno.dp;

import com.melneno.dishpig.R;
import com.melneno.sem.SEMActivity;

public class DishpigActivity extends SEMActivity
{
	static
	{
		// This runs in the static initialiser, so the library is loaded before onCreate in the
		// base class calls any of its native methods.
		System.loadLibrary("DP");
	}

	@Override
	public final String getVersionName() { return "1.0"; }

	/**
	 * Returns null here, where the base class default is an empty string.
	 */
	@Override
	public final String getTestDeviceId() { return null; }

	@Override
	public final String getAdmobAppId()
	{
		return getResources().getString(R.string.admob_app_id);
	}

	@Override
	public final String getAdmobAdUnitId()
	{
		return getResources().getString(R.string.admob_ad_unit_id);
	}

	@Override
	public final String[] getPlacementIds()
	{
		return new String[] {"DEFAULT97249"};
	}

	/**
	 * The three key fragments are returned as constant strings from separate overrides.
	 */
	@Override
	public final String getPublicKeyPartOne() { return "+G1sXyd5riLGcnS7sMkSoErnTUZt9PJRVlCw2v8Q6vgPG8VD0ASmeLH3F2ngrBy3KPQ5JrIflsJ6xOJh28uZWuqq03nBoz8ZGpZEN7sgfjKqtb0//HvqCpl+VNQ2zJAN1Yxwer"; }

	@Override
	public final String getPublicKeyPartTwo() { return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAozW+FzpNZRXYq4tKZ6CjAcJq7oI/h3nQSc1xfG0pULt4naK1KNf5GG8ziJZtBJtQq"; }

	@Override
	public final String getPublicKeyPartThree() { return "cCH70jhGot8X+QcpAokpLC7BpnGFDgem3dntU7EBFfzVoVC1Pfj39mryRe2eF9pqUu7nUDP/0DsfpbZILlLF6sZbEjcfe+NFdCyPiBfLg40LLW7sXXzVEf1IQOCc6HHegzlvcHf9fRaBgXQIDAQAB"; }
}
