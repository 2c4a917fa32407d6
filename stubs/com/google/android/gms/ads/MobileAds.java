// Stand-in for the Google Mobile Ads SDK's MobileAds (not served by the package registry).
// Only the member that the app calls; it contacts no server.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.d("MobileAds", "initialize " + applicationCode);
    }
}
