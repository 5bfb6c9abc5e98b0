/* Stand-in for AdMob's InterstitialAd (an ad service, not rebuilt): the app only declares one. */
package com.google.android.gms.ads;

/**
 * Empty, unlike AdMob's class, which loads and shows ads.
 */
public class InterstitialAd {
}
