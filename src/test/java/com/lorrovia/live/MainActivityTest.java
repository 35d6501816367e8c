/*
 * Checks what MainActivity shows and plays once started: its channel, movie, search and favourite
 * lists, the rows' favourite marks, and the intent a tap starts. Favourites are either written
 * straight into the database through DatabaseHelper before start, or added and removed with a
 * row's menu. The favourite lists are re-read only after a pause and resume of the controller.
 * Most tests save a default player before start, so a tap goes straight to a player rather than to
 * the chooser. The counts and titles asserted depend on what the API lists.
 */
package com.lorrovia.live;

import static com.lorrovia.Screen.count;
import static com.lorrovia.Screen.favouriteMark;
import static com.lorrovia.Screen.menu;
import static com.lorrovia.Screen.nextStarted;
import static com.lorrovia.Screen.replayedWithFreshToken;
import static com.lorrovia.Screen.row;
import static com.lorrovia.Screen.saveDefaultPlayer;
import static com.lorrovia.Screen.start;
import static com.lorrovia.Screen.tapUntilStarted;
import static com.lorrovia.Screen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrovia.R;
import com.lorrovia.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the lists that MainActivity feeds. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Made anew before each test for the Robolectric application, so the rows it writes are in the
     * database the activity reads when it starts.
     */
    private DatabaseHelper databaseHelper;

    @Before
    public void setUp() {
        databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Writes a favourite row into the given table ("channel" or "video") with a fixed category and
     * image. Only the id and title vary, and the tests pick an id that matches an item the API
     * lists.
     */
    private void addFavourite(String table, String id, String title) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("image", "http://localhost/none.png");
        values.put("category", "Saved");
        databaseHelper.addFavourite(table, values, null);
    }

    private static RecyclerView favouriteChannels(MainActivity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.favourite_channels)).getChildAt(0);
    }

    /** The README's start command: the lists load from the API and are printed. */
    @Test
    public void startLoadsTheListsFromTheApi() throws Exception {
        MainActivity activity = start().get();
        // Six channels and five movies are what the API lists; any change to its data changes
        // these counts.
        assertEquals(6, count(activity, R.id.channel_list));
        assertEquals(5, count(activity, R.id.movie_list));
        // These lines only print the lists; nothing is asserted about their content.
        print("Channels", activity.findViewById(R.id.channel_list));
        print("Movies", activity.findViewById(R.id.movie_list));
        print("Favourite channels", favouriteChannels(activity));
        print("Favourite videos", activity.findViewById(R.id.favourite_video_list));
    }

    /**
     * Writes one line of the list's row titles, such as "Channels: [News One] [Sport Max] ...".
     * Each position is read through row, so every row must be bindable. An empty list prints just
     * its name and a colon.
     */
    private static void print(String name, RecyclerView list) {
        StringBuilder shown = new StringBuilder(name + ":");
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            shown.append(" [").append(text(row(list, p), R.id.text)).append("]");
        }
        System.out.println(shown);
    }

    /** A channel row shows name, category, image and favourite mark; a tap plays it. */
    @Test
    public void channelRowsShowTheChannelAndPlayOnTap() throws Exception {
        // Channel id "2" is Sport Max at row 1, so the mark must show there but not on row 0; this
        // shows that the mark follows the row's id.
        addFavourite("channel", "2", "Sport Max");
        saveDefaultPlayer("0");
        MainActivity activity = start().get();
        View news = row(activity, R.id.channel_list, 0);
        assertEquals("News One", text(news, R.id.text));
        assertEquals("News", text(news, R.id.textCategory));
        // The check is only that an image was set, not which one.
        assertNotNull(((ImageView) news.findViewById(R.id.image)).getDrawable());
        assertEquals(View.GONE, news.findViewById(R.id.channel_favorite).getVisibility());
        assertEquals(View.VISIBLE, row(activity, R.id.channel_list, 1).findViewById(R.id.channel_favorite).getVisibility());

        // Player "0" was saved above, so the tap must start TVPlayActivity.
        Intent played = tapUntilStarted(activity, R.id.channel_list, 0);
        assertEquals(TVPlayActivity.class.getName(), played.getComponent().getClassName());
        assertTrue(played.getStringExtra("videoUrl").endsWith("/live/news-one/stream.mp4"));
    }

    /**
     * The typed words go to the API, the results fill the search list, and a tap plays; the
     * stream dialog closes after a pick, and a removed favourite loses its mark.
     */
    @Test
    public void searchListsTheMatchingChannels() throws Exception {
        saveDefaultPlayer("0");
        MainActivity activity = start().get();
        EditText words = activity.findViewById(R.id.search_text);
        words.setText("music");
        activity.findViewById(R.id.search_button).performClick();
        // Search results arrive after the click, so the test waits for the first result row.
        waitFor(() -> count(activity, R.id.search_list) > 0);
        assertEquals(1, count(activity, R.id.search_list));
        assertEquals("Music Hits", text(row(activity, R.id.search_list, 0), R.id.text));

        // A search row for an .m3u8 channel must also get a cleaned 48-digit token.
        assertTrue(replayedWithFreshToken(activity, R.id.search_list, 0).matches(".*/live/music-hits/index\\.m3u8\\?token=[0-9a-f]{48}"));

        words.setText("sport");
        activity.findViewById(R.id.search_button).performClick();
        // The list still holds a row from the last search, so the wait is for the new title rather
        // than for a count above zero.
        waitFor(() -> text(row(activity, R.id.search_list, 0), R.id.text).equals("Sport Max"));
        row(activity, R.id.search_list, 0).performClick();
        // Sport Max has two streams, so the tap opens the stream dialog; position 1 is its SD
        // stream.
        ListView streams = ShadowDialog.getLatestDialog().findViewById(R.id.stream_list_view);
        shadowOf(streams).performItemClick(1);
        assertTrue(nextStarted().getStringExtra("videoUrl").endsWith("/live/sport-max/sd.mp4"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Item 0 of a search row's menu adds the favourite and, once it is added, removes it; the
        // mark follows each pick.
        menu(activity, R.id.search_list, 0, 0);
        assertEquals(View.VISIBLE, favouriteMark(activity, R.id.search_list));
        menu(activity, R.id.search_list, 0, 0);
        assertEquals(View.GONE, favouriteMark(activity, R.id.search_list));
    }

    /** Movies show with their favourite mark, and a tap plays the movie's stream. */
    @Test
    public void moviesShowAndPlay() throws Exception {
        // Video id "101" is Ocean Story, the first movie row, so only that row must show the mark.
        addFavourite("video", "101", "Ocean Story");
        // Player "2" starts VideoPlayActivity.
        saveDefaultPlayer("2");
        MainActivity activity = start().get();
        View ocean = row(activity, R.id.movie_list, 0);
        assertEquals("Ocean Story", text(ocean, R.id.text));
        assertEquals(View.VISIBLE, ocean.findViewById(R.id.channel_favorite).getVisibility());
        assertEquals(View.GONE, row(activity, R.id.movie_list, 1).findViewById(R.id.channel_favorite).getVisibility());

        Intent played = tapUntilStarted(activity, R.id.movie_list, 0);
        assertEquals(VideoPlayActivity.class.getName(), played.getComponent().getClassName());
        assertTrue(played.getStringExtra("videoUrl").endsWith("/vod/ocean-story.mp4"));
        // Movie row 2 has an .m3u8 stream, so its URL must carry a cleaned 48-digit token.
        assertTrue(replayedWithFreshToken(activity, R.id.movie_list, 2).matches(".*/vod/city-lights/index\\.m3u8\\?token=[0-9a-f]{48}"));
    }

    /** A favourite channel is searched by name and plays; the D-pad moves the selection. */
    @Test
    public void favouriteChannelsPlayAndFollowTheDpad() throws Exception {
        addFavourite("channel", "1", "News One");
        addFavourite("channel", "3", "Music Hits");
        saveDefaultPlayer("0");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        RecyclerView favourites = favouriteChannels(activity);
        // Both rows written before start must be listed.
        assertEquals(2, favourites.getAdapter().getItemCount());

        // The intent is read at once, so this tap is expected to start playing without a wait.
        row(favourites, 0).performClick();
        Intent played = nextStarted();
        assertTrue(played.getStringExtra("videoUrl").endsWith("/live/news-one/stream.mp4"));

        // The list must take focus before key events are sent to it.
        assertTrue(favourites.requestFocus());
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // With two rows, up from row 0 and a second down from row 1 aren't handled and return
        // false; each move that stays inside the list returns true.
        assertFalse("the selection can't go above the first row", favourites.dispatchKeyEvent(up));
        assertTrue(favourites.dispatchKeyEvent(down));
        assertFalse("the selection can't go past the last row", favourites.dispatchKeyEvent(down));
        assertTrue(favourites.dispatchKeyEvent(up));

        // The title "News" is also part of "News One", so the expected /live/news/ stream shows
        // that this row plays its own channel and not News One.
        addFavourite("channel", "6", "News");
        // The new row is read only after the pause and resume; it becomes the third row, at
        // position 2.
        controller.pause().resume();
        row(favourites, 2).performClick();
        assertTrue(nextStarted().getStringExtra("videoUrl").endsWith("/live/news/stream.mp4"));
    }

    /** A video added from its movie row's menu is listed, searched by title and played. */
    @Test
    public void favouriteVideosSearchTheTitleAndPlay() throws Exception {
        saveDefaultPlayer("0");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // A movie row's menu has only the favourite item; item 0 adds Mountain Road, movie row 1.
        assertArrayEquals(new String[]{"Add to favourites"}, menu(activity, R.id.movie_list, 1, 0));
        controller.pause().resume();
        assertEquals(1, count(activity, R.id.favourite_video_list));
        assertEquals("Mountain Road", text(row(activity, R.id.favourite_video_list, 0), R.id.text));
        row(activity, R.id.favourite_video_list, 0).performClick();
        // The stream dialog may come after the tap, so the test waits for one to exist; position 1
        // is the 480 stream.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView streams = ShadowDialog.getLatestDialog().findViewById(R.id.stream_list_view);
        shadowOf(streams).performItemClick(1);
        Intent played = nextStarted();
        assertTrue(played.getStringExtra("videoUrl").endsWith("/vod/mountain-road-480.mp4"));

        // The same menu item now removes the video, and the favourite list shows that only after
        // the next resume.
        assertArrayEquals(new String[]{"Remove from favourites"}, menu(activity, R.id.movie_list, 1, 0));
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        assertEquals(0, count(activity, R.id.favourite_video_list));

        // Id "105" is saved with the title "Lights", and a city-lights movie is also listed, so
        // the expected /vod/lights.mp4 shows that this favourite plays the video it was saved for.
        addFavourite("video", "105", "Lights");
        controller.pause().resume();
        assertTrue(tapUntilStarted(activity, R.id.favourite_video_list, 0).getStringExtra("videoUrl").endsWith("/vod/lights.mp4"));
    }
}
