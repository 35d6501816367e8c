/*
 * Gives one static call for showing an interstitial; its body is empty, so it returns at once and
 * the caller carries on.
 */
package com.lorrovia.util;

import android.content.Context;

/**
 * Stand-in for the ad layer's interstitials: no ad service is rebuilt here, so it shows nothing
 * and lets the caller go on at once.
 */
public class PopUpAds {

    public static void ShowInterstitialAds(Context context) {
    }
}
