/*
 * Gives one static call for showing a banner in a layout; its body is empty, so the layout stays
 * untouched.
 */
package com.lorrovia.util;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad layer's banners: no ad service is rebuilt here, so the banner slot, null
 * or not, stays as it is.
 */
public class BannerAds {

    public static void ShowBannerAds(Context context, LinearLayout layout) {
    }
}
