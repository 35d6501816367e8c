/*
 * Drives MainActivity's channel list through its row menu with Robolectric, using the static
 * helpers in Screen to start the activity, open a row's menu and read the results. The favourite
 * test checks each change at once through the latest toast and the row's mark, but it reads the
 * favourites list only after a pause and resume of the same controller. The report test follows
 * the started intent into ReportChannelActivity and sends a report. It then reads the report back
 * over HTTP from Constant.API_URL, so that API must be reachable while the test runs.
 */
package com.lorrovia.adapter;

import static com.lorrovia.Screen.favouriteMark;
import static com.lorrovia.Screen.menu;
import static com.lorrovia.Screen.nextStarted;
import static com.lorrovia.Screen.row;
import static com.lorrovia.Screen.start;
import static com.lorrovia.Screen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrovia.R;
import com.lorrovia.live.MainActivity;
import com.lorrovia.live.ReportChannelActivity;
import com.lorrovia.util.Constant;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The row menu of MainActivity's channel list: favourites and reports. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /** The menu adds a channel that isn't a favourite and removes one that is. */
    @Test
    public void menuAddsAndRemovesTheFavourite() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The expected titles show that channel 0 isn't a favourite yet, so item 0 is "Add to
        // favourites". The toast and mark checks below expect that item to have been picked.
        assertArrayEquals(new String[]{"Add to favourites", "Report"}, menu(activity, R.id.channel_list, 0, 0));
        // Only the latest toast is read, so this check must come before anything else shows a
        // toast.
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, favouriteMark(activity, R.id.channel_list));
        // The favourites list is read only after this pause and resume, relying on the activity to
        // reload it then.
        controller.pause().resume();
        // The favourites view is a ViewGroup whose first child is the RecyclerView; these casts
        // fail if that layout changes.
        RecyclerView favourites = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.favourite_channels)).getChildAt(0);
        assertEquals("News One", ((TextView) row(favourites, 0).findViewById(R.id.text)).getText().toString());

        // The same row and item now remove the favourite, because item 0's title has flipped.
        assertArrayEquals(new String[]{"Remove from favourites", "Report"}, menu(activity, R.id.channel_list, 0, 0));
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, favouriteMark(activity, R.id.channel_list));
    }

    /** "Report" opens the channel's report screen, and the report reaches the API. */
    @Test
    public void reportReachesTheApi() throws Exception {
        MainActivity activity = start().get();
        // Row 1 is Sport Max, and item 1 is "Report", by the item order asserted in the other
        // test.
        menu(activity, R.id.channel_list, 1, 1);
        Intent report = nextStarted();
        assertEquals(ReportChannelActivity.class.getName(), report.getComponent().getClassName());

        ReportChannelActivity reporting = Robolectric.buildActivity(ReportChannelActivity.class, report).setup().get();
        assertEquals("Sport Max", ((TextView) reporting.findViewById(R.id.report_channel_name)).getText().toString());
        assertEquals("Sports", ((TextView) reporting.findViewById(R.id.report_channel_category)).getText().toString());
        // The nanosecond suffix makes the text unique, so finding it in the last report shows that
        // it came from this run and not from an earlier one the API still keeps.
        String text = "no sound on stream " + System.nanoTime();
        ((EditText) reporting.findViewById(R.id.report_text)).setText(text);
        reporting.findViewById(R.id.report_send).performClick();
        // Sending isn't over when the click returns; the activity finishing is taken as the send
        // being done, so the read below must follow it.
        waitFor(reporting::isFinishing);

        try (InputStream in = new URL(Constant.API_URL + "?get_reports").openStream()) {
            JSONArray reports = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("LIVETV");
            // Reports come back in the order they were kept, so the last one is taken; a report
            // sent by another run in between would make these checks fail.
            JSONObject last = reports.getJSONObject(reports.length() - 1);
            // Sport Max, row 1 in the list, has the channel id "2".
            assertEquals("2", last.getString("channel_id"));
            assertEquals(text, last.getString("report_text"));
        }
    }
}
