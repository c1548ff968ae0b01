// Stand-in for the ads SDK's InterstitialAd (the SDK is served by no registry here): MainActivity
// only declares a field of this type.
package com.google.android.gms.ads;

public class InterstitialAd {
}
