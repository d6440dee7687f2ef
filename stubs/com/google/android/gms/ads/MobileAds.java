// Stand-in for Google's mobile ads SDK, which no registry here serves: an ad service is not
// rebuilt, so this only logs that it was started.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "initialised for " + applicationCode);
    }
}
