// Stand-in for Google Mobile Ads' AdRequest: holds the mediation extras and test devices it was built with.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest
{
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
    final List<String> testDevices = new ArrayList<>();

    public static final class Builder
    {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras)
        {
            request.networkExtras.put(adapter, extras);
            return this;
        }

        public Builder addTestDevice(String deviceId)
        {
            request.testDevices.add(deviceId);
            return this;
        }

        public AdRequest build()
        {
            return request;
        }
    }
}
