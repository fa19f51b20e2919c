// Stand-in for the Flurry ads SDK (com.flurry.android.FlurryAds): there is no ad service, so no ad
// is ever delivered and the container stays as it is.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

public final class FlurryAds {

    private FlurryAds() {
    }

    public static void displayAd(Context context, String adSpace, ViewGroup container) {
    }
}
