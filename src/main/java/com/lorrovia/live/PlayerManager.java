/*
 * Hands a stream URL to one of several external player apps by package name, and opens the store
 * page of a player that is missing. playUri starts a view intent pinned to one package and has no
 * fallback, so callers check the matching is…Available method first; otherwise startActivity
 * throws ActivityNotFoundException. Each public play method decides which of the agent and the
 * token its player receives: some get both, one gets only the agent, and the rest get neither.
 */
package com.lorrovia.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands streams to the external players, which are other apps, and opens the store page of a
 * player that is not installed.
 */
public class PlayerManager {

    private static final String XVIDEO_PACKAGE = "video.player.videoplayer";
    /**
     * The array order is the order in which getMXPlayerPackage looks, and index 0 is both its
     * fallback and the package that installMXPlayer opens.
     */
    private static final String[] MX_PACKAGES = {"com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.beta"};
    private static final String XMTV_PACKAGE = "com.xmtex.videoplayer.ads";
    private static final String LUA_PACKAGE = "ar.com.lua.player";
    private static final String WEB_VIDEO_CAST_PACKAGE = "com.instantbits.cast.webvideo";
    private static final String LOCALCAST_PACKAGE = "de.stefanpledl.localcast";
    private static final String BUBBLE_UPNP_PACKAGE = "com.bubblesoft.android.bubbleupnp";

    /**
     * getPackageInfo throws NameNotFoundException for an absent package. On Android 11 and later,
     * a package that the app may not see is reported as absent too.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The installed MX Player, free, pro or beta; the free one when none is. */
    public static String getMXPlayerPackage(Context context) {
        // For example, with only the second and third packages installed, the loop returns the
        // second, because it comes first in the array.
        for (String packageName : MX_PACKAGES) {
            if (isPackageInstalled(context, packageName)) {
                return packageName;
            }
        }
        // With none installed, the first package is returned anyway, so a play call then names a
        // package that is not there.
        return MX_PACKAGES[0];
    }

    public static boolean isXVideoPlayerAvailable(Context context) {
        return isPackageInstalled(context, XVIDEO_PACKAGE);
    }

    public static boolean isXMTVPlayerAvailable(Context context) {
        return isPackageInstalled(context, XMTV_PACKAGE);
    }

    public static boolean isLuaAvailable(Context context) {
        return isPackageInstalled(context, LUA_PACKAGE);
    }

    public static boolean isWebVideoCastAvailable(Context context) {
        return isPackageInstalled(context, WEB_VIDEO_CAST_PACKAGE);
    }

    public static boolean isLocalcastPlayerAvailable(Context context) {
        return isPackageInstalled(context, LOCALCAST_PACKAGE);
    }

    public static boolean isBubbleUpnpAvailable(Context context) {
        return isPackageInstalled(context, BUBBLE_UPNP_PACKAGE);
    }

    public static void XVideoPlayerPlayUri(Context context, String name, String url) {
        playUri(context, XVIDEO_PACKAGE, name, url, null, null);
    }

    public static void MXPlayerPlayUri(Context context, String name, String url, String agent, String token) {
        playUri(context, getMXPlayerPackage(context), name, url, agent, token);
    }

    public static void XMTVPlayerPlayUri(Context context, String name, String url, String agent) {
        // This player gets the agent but a null token, so its intent carries no "token" extra.
        playUri(context, XMTV_PACKAGE, name, url, agent, null);
    }

    public static void luaPlayerPlayUri(Context context, String name, String url) {
        // Neither an agent nor a token is passed, so only the URL and title reach this player.
        playUri(context, LUA_PACKAGE, name, url, null, null);
    }

    public static void WebVideoCastPlayUri(Context context, String name, String url, String agent, String token) {
        playUri(context, WEB_VIDEO_CAST_PACKAGE, name, url, agent, token);
    }

    public static void LocalcastPlayerPlayUri(Context context, String name, String url) {
        playUri(context, LOCALCAST_PACKAGE, name, url, null, null);
    }

    public static void BubbleUpnpPlayUri(Context context, String name, String url, String agent, String token) {
        playUri(context, BUBBLE_UPNP_PACKAGE, name, url, agent, token);
    }

    public static void installXVideoPlayer(Context context) {
        openStorePage(context, XVIDEO_PACKAGE);
    }

    public static void installMXPlayer(Context context) {
        openStorePage(context, MX_PACKAGES[0]);
    }

    public static void installXMTV(Context context) {
        openStorePage(context, XMTV_PACKAGE);
    }

    public static void installLuaPlayer(Context context) {
        openStorePage(context, LUA_PACKAGE);
    }

    public static void installWebVideoCast(Context context) {
        openStorePage(context, WEB_VIDEO_CAST_PACKAGE);
    }

    public static void installLocalcast(Context context) {
        openStorePage(context, LOCALCAST_PACKAGE);
    }

    public static void installBubbleUpnp(Context context) {
        openStorePage(context, BUBBLE_UPNP_PACKAGE);
    }

    /**
     * A view intent for the player's package with the stream and its title. The agent goes as the
     * User-Agent header, and the token as the "token" extra, where the call passes them.
     */
    private static void playUri(Context context, String packageName, String name, String url, String agent, String token) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(packageName);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.putExtra("title", name);
        if (agent != null) {
            // The headers go as one flat array of name and value, here a single pair.
            intent.putExtra("headers", new String[]{"User-Agent", agent});
        }
        if (token != null) {
            intent.putExtra("token", token);
        }
        context.startActivity(intent);
    }

    private static void openStorePage(Context context, String packageName) {
        // No package is set, so the system picks whatever handles the store scheme; if nothing
        // does, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
