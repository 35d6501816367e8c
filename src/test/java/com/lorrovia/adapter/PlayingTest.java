/*
 * Taps channels in MainActivity's list and follows where playing goes: the stream dialog for
 * channels with several streams, the player chooser when no default player is saved, and the
 * intent that starts an in-app or external player. Some tests save a default player with
 * saveDefaultPlayer before starting, which skips the chooser. The others leave it unset and drive
 * the chooser's radio buttons and its two buttons. Results are read from the intent the tap
 * starts. The in-app players are then built from that intent with Robolectric, to see which URL
 * their VideoView was given.
 */
package com.lorrovia.adapter;

import static com.lorrovia.Screen.nextStarted;
import static com.lorrovia.Screen.replayedWithFreshToken;
import static com.lorrovia.Screen.row;
import static com.lorrovia.Screen.saveDefaultPlayer;
import static com.lorrovia.Screen.settle;
import static com.lorrovia.Screen.start;
import static com.lorrovia.Screen.tapUntilStarted;
import static com.lorrovia.Screen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrovia.R;
import com.lorrovia.live.MainActivity;
import com.lorrovia.live.TVPlayActivity;
import com.lorrovia.live.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Playing a channel from MainActivity's list: streams, tokens, the chooser and the players. */
@RunWith(RobolectricTestRunner.class)
public class PlayingTest {

    /**
     * Row positions in the channel list, in the order the API lists the channels; the tests break
     * if that order changes.
     */
    private static final int NEWS_ONE = 0, SPORT_MAX = 1, MUSIC_HITS = 2, RETRO_LOST = 3, KIDS_TIME = 4;

    /**
     * The player choice is kept in the app's default preferences under the key_default_player
     * string, so the tests read and check it there.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String defaultPlayerKey() {
        return RuntimeEnvironment.getApplication().getString(R.string.key_default_player);
    }

    private static AlertDialog openChooser(MainActivity activity, int channel) throws InterruptedException {
        // The dialog that is latest before the tap is kept, so that the wait can tell a newly
        // built chooser from an old one; the old one stays the latest until another is made.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(activity, R.id.channel_list, channel).performClick();
        // The chooser may appear only after work that follows the tap, so the test waits rather
        // than reading the dialog at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A channel with several streams lists them, and the picked one plays. */
    @Test
    public void severalStreamsAreListedAndThePickedOnePlays() throws Exception {
        // A default player is saved so that the stream pick leads straight to a started player,
        // without the chooser.
        saveDefaultPlayer("0");
        MainActivity activity = start().get();
        row(activity, R.id.channel_list, SPORT_MAX).performClick();
        // There is no wait here: the stream dialog is expected to be showing by the time the click
        // returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("We have got multiple keys for Sport Max. Please select one",
                ((TextView) dialog.findViewById(R.id.stream_dialog_title)).getText().toString());
        ListView streams = dialog.findViewById(R.id.stream_list_view);
        assertEquals(2, streams.getAdapter().getCount());
        assertEquals("Sport Max SD", streams.getAdapter().getItem(1));

        // Position 1 is "Sport Max SD", so the played URL must be the SD one.
        shadowOf(streams).performItemClick(1);
        assertTrue(nextStarted().getStringExtra("videoUrl").endsWith("/live/sport-max/sd.mp4"));
        assertFalse(dialog.isShowing());
    }

    /** An ".m3u8" stream gets its token from the API, cleaned of its fillers, before the chooser. */
    @Test
    public void m3u8StreamPlaysWithTheCleanedToken() throws Exception {
        MainActivity activity = start().get();
        // No default player is saved, so the tap must bring up the chooser.
        AlertDialog chooser = openChooser(activity, MUSIC_HITS);
        chooser.findViewById(R.id.vitamo).performClick();
        // With vitamo picked, the negative button plays the channel this once, as the chooser test
        // below shows.
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent played = nextStarted();
        // The URL is passed as the assertion message, so a failure shows it. The pattern allows
        // exactly 48 lowercase hex digits after "?token=", so a filler letter left in (any of g to
        // z) or a missing digit fails the match.
        assertTrue(played.getStringExtra("videoUrl"),
                played.getStringExtra("videoUrl").matches("http://[^/]+/live/music-hits/index\\.m3u8\\?token=[0-9a-f]{48}"));

        saveDefaultPlayer("0");
        // With a default now saved, the replay goes without the chooser, and the URL must still
        // carry a cleaned 48-digit token.
        assertTrue(replayedWithFreshToken(activity, R.id.channel_list, MUSIC_HITS).matches(".*/live/music-hits/index\\.m3u8\\?token=[0-9a-f]{48}"));
    }

    /** A token the API doesn't list, or a channel without streams, plays nothing. */
    @Test
    public void channelsWithoutAPlayableStreamPlayNothing() throws Exception {
        saveDefaultPlayer("0");
        MainActivity activity = start().get();
        row(activity, R.id.channel_list, RETRO_LOST).performClick();
        row(activity, R.id.channel_list, KIDS_TIME).performClick();
        // Settling lets any work the two taps began run before the check that nothing was started.
        settle();
        // Null means neither tap started an activity; with player "0" saved, a playable stream
        // would have started one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The chooser needs a pick; "Just Once" saves nothing, "Always" saves the default. */
    @Test
    public void chooserPlaysOnceOrSavesTheDefault() throws Exception {
        MainActivity activity = start().get();
        AlertDialog chooser = openChooser(activity, NEWS_ONE);
        // Pressing a button with no player picked only shows a toast, and the chooser stays open.
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Please select a player", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isShowing());
        // The android button leads to VideoPlayActivity, and playing just once saves no default.
        chooser.findViewById(R.id.android).performClick();
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(VideoPlayActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(preferences().contains(defaultPlayerKey()));

        chooser = openChooser(activity, NEWS_ONE);
        // The positive button without a pick also leaves the chooser open.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(chooser.isShowing());
        chooser.findViewById(R.id.vitamo).performClick();
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(TVPlayActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Picking vitamo with the positive button saves "0", the value that starts TVPlayActivity
        // elsewhere in these tests.
        assertEquals("0", preferences().getString(defaultPlayerKey(), null));

        // With a default saved, the next tap must start the player without building a new dialog,
        // so the latest dialog must stay this one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TVPlayActivity.class.getName(), tapUntilStarted(activity, R.id.channel_list, NEWS_ONE).getComponent().getClassName());
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The in-app players (0 and 2) play the final URL. */
    @Test
    public void inAppPlayersPlayTheUrl() throws Exception {
        MainActivity activity = start().get();
        // Player "0" starts TVPlayActivity and "2" starts VideoPlayActivity, as the other tests
        // show. Both are built here as TVPlayActivity subclasses, so asSubclass throws if either
        // class stops extending it.
        for (String player : new String[]{"0", "2"}) {
            saveDefaultPlayer(player);
            Intent played = tapUntilStarted(activity, R.id.channel_list, NEWS_ONE);
            TVPlayActivity playing = (TVPlayActivity) Robolectric.buildActivity(
                    Class.forName(played.getComponent().getClassName()).asSubclass(TVPlayActivity.class), played).setup().get();
            // The VideoView is expected to be the first child of the content view.
            VideoView video = (VideoView) ((ViewGroup) playing.findViewById(android.R.id.content)).getChildAt(0);
            // The VideoView must have been given exactly the URL the intent carried.
            assertEquals(played.getStringExtra("videoUrl"), shadowOf(video).getVideoURIString());
        }
    }

    /** An installed external player gets the stream; a missing one opens its store page. */
    @Test
    public void externalPlayerGetsTheStreamOrItsStorePage() throws Exception {
        // Player "3" is an external player, and no package for it is installed yet.
        saveDefaultPlayer("3");
        MainActivity activity = start().get();
        Intent store = tapUntilStarted(activity, R.id.channel_list, NEWS_ONE);
        // With no player package installed, the tap opens the store page for the .ad package.
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", store.getDataString());

        PackageInfo mxPro = new PackageInfo();
        mxPro.packageName = "com.mxtech.videoplayer.pro";
        // Installing the .pro package in Robolectric's package manager makes the next tap hand the
        // stream to it rather than to the store.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mxPro);
        Intent played = tapUntilStarted(activity, R.id.channel_list, NEWS_ONE);
        assertEquals("com.mxtech.videoplayer.pro", played.getPackage());
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertTrue(played.getDataString().endsWith("/live/news-one/stream.mp4"));
        assertEquals("News One HD", played.getStringExtra("title"));
        // The headers extra is a flat array of names and values, here holding a single User-Agent
        // header.
        assertArrayEquals(new String[]{"User-Agent", "LorroviaPlayer/1.0"}, played.getStringArrayExtra("headers"));
    }
}
