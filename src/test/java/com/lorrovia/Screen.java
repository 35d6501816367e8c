/*
 * Drives Robolectric tests of the app. start brings up ApiServer once for each class loader,
 * launches MainActivity, and blocks until both API-backed lists have rows. The other helpers all
 * work by idling the main looper, where the app's HTTP callbacks and view updates arrive. waitFor
 * polls a condition, row forces a layout so the row's view holder exists, and the tap and menu
 * helpers act on rows and then read back the started activity or the popup that the app opened.
 */
package com.lorrovia;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrovia.live.MainActivity;
import com.lorrovia.util.Constant;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiServer;

/** The host's part in the tests: the API stand-in, the start, and waiting for the app's answers. */
public final class Screen {

    /**
     * Static, so the server is started once and the tests that follow reuse it.
     */
    private static boolean apiStarted;

    private Screen() {
    }

    /** Brings up the API stand-in at Constant.API_URL and starts MainActivity, as the app is started. */
    public static ActivityController<MainActivity> start() throws Exception {
        if (!apiStarted) {
            try {
                ApiServer.start(Constant.API_URL, "stubs/apistub/data.json");
            } catch (BindException e) {
                // another test sandbox's copy already serves the same data there
            }
            // Set after a BindException as well, so later starts do not try to bind again.
            apiStarted = true;
        }
        // Registered before the activity runs, because Picasso.get takes its context from this
        // provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // setup takes the activity through create, start and resume, so onCreate has already sent
        // both API requests.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Both lists having a row means both API answers were parsed and their adapters installed.
        waitFor(() -> count(activity, R.id.channel_list) > 0 && count(activity, R.id.movie_list) > 0);
        return controller;
    }

    /** Saves the default player, as the chooser's "Always" does. */
    public static void saveDefaultPlayer(String player) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.key_default_player), player).commit();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs the tasks waiting on the main looper, including the HTTP callbacks,
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so one that holds on the last pass
            // still succeeds; past ten seconds this assertion fails the test.
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Gives the app's pending requests time to end, for a check that nothing came of them. */
    public static void settle() throws InterruptedException {
        // Fifty passes of 10 ms each give about half a second, plus the time spent idling.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static int count(Activity activity, int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(listId)).getAdapter();
        // A list without an adapter counts as empty, as it is before its request returns.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The favourite mark of a list's first row, once the list has bound its rows again. */
    public static int favouriteMark(Activity activity, int listId) {
        ((RecyclerView) activity.findViewById(listId)).getAdapter().notifyDataSetChanged();
        // Gives View.VISIBLE, INVISIBLE or GONE for the mark in the row at position 0.
        return row(activity, listId, 0).findViewById(R.id.channel_favorite).getVisibility();
    }

    /** The laid-out row at a position of a list. */
    public static View row(Activity activity, int listId, int position) {
        return row((RecyclerView) activity.findViewById(listId), position);
    }

    public static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // scrollToPosition only asks for a scroll; the measure and layout of the whole root at its
        // current size that follow make the RecyclerView create the holder right away.
        list.scrollToPosition(position);
        View decor = list.getRootView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Fails the test when the position is out of range or the row was not laid out.
        assertNotNull("row " + position + " is not laid out", holder);
        return holder.itemView;
    }

    /** Taps the row and waits until the app starts an activity (a player or a store page). */
    public static Intent tapUntilStarted(Activity activity, int listId, int position) throws InterruptedException {
        row(activity, listId, position).performClick();
        return nextStarted();
    }

    /** Taps a row twice and gives the second URL played: a token stream gets a fresh token each time. */
    public static String replayedWithFreshToken(Activity activity, int listId, int position) throws InterruptedException {
        // Reads the "videoUrl" extra, so it only works for rows whose tap starts the in-app
        // player.
        String first = tapUntilStarted(activity, listId, position).getStringExtra("videoUrl");
        String again = tapUntilStarted(activity, listId, position).getStringExtra("videoUrl");
        assertNotEquals(first, again);
        return again;
    }

    public static Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the intent out. getNextStartedActivity
        // removes it from the queue, so each call takes exactly one started activity.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens a row's menu, taps the item at a position among those it shows, and gives their titles. */
    public static String[] menu(Activity activity, int listId, int position, int item) {
        row(activity, listId, position).findViewById(R.id.textViewOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is taken to be the most recent popup window, and its content is searched for
        // the ListView that holds the items.
        ListView items = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertNotNull("the menu shows no list", items);
        String[] titles = new String[items.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle());
        }
        // The item is clicked by its position among the shown items, with a null view and the
        // position as its id.
        items.performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    /**
     * A depth-first search that returns the first ListView it meets, or null when the tree holds
     * none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
