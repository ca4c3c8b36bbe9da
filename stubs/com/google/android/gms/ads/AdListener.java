// Stand-in for the ad service's listener (not the SDK).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
