/*
 * Runs the single main screen. onCreate wires up the lists, adds the favourite-channel fragment
 * once, and fires two asynchronous GET requests to the API; their handlers parse the "LIVETV"
 * array and install adapters, either replacing the channel list's adapter or feeding the search
 * adapter. The search button reruns the channel request with the typed words. Favourite videos are
 * read again from the database on each resume, while favourite channels are left to the fragment.
 * The static banner layout is shared with other classes by reference.
 */
package com.lorrovia.live;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorrovia.R;
import com.lorrovia.adapter.ChannelAdapter;
import com.lorrovia.adapter.FavouriteVideoAdapter;
import com.lorrovia.adapter.MovieAdapter;
import com.lorrovia.adapter.SearchAdapter;
import com.lorrovia.db.DatabaseHelper;
import com.lorrovia.fragment.FavouriteChannelFragment;
import com.lorrovia.item.ItemChannel;
import com.lorrovia.item.ItemStream;
import com.lorrovia.item.ItemVideo;
import com.lorrovia.item.ItemVodStream;
import com.lorrovia.util.Constant;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one screen: a channel search, the channels and movies from the API, the favourite channels
 * and videos, and the banner slot.
 */
public class MainActivity extends AppCompatActivity {

    /** The banner slot that the adapters hand to BannerAds. */
    public static LinearLayout mAdViewLayout;

    private RecyclerView channelListView;
    private RecyclerView movieListView;
    private SearchAdapter searchAdapter;
    private FavouriteVideoAdapter favouriteVideoAdapter;
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAdViewLayout = findViewById(R.id.ad_view);
        // The helper must exist before onResume, which reads from it right after onCreate.
        databaseHelper = new DatabaseHelper(this);

        channelListView = findViewById(R.id.channel_list);
        movieListView = findViewById(R.id.movie_list);
        searchAdapter = new SearchAdapter(this);
        ((RecyclerView) findViewById(R.id.search_list)).setAdapter(searchAdapter);
        favouriteVideoAdapter = new FavouriteVideoAdapter(this, R.layout.row_home_channel_item);
        ((RecyclerView) findViewById(R.id.favourite_video_list)).setAdapter(favouriteVideoAdapter);
        // On recreation the fragment manager restores the fragment by itself, and adding it again
        // would put a second copy in the same container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.favourite_channels, new FavouriteChannelFragment()).commit();
        }

        final EditText searchText = findViewById(R.id.search_text);
        // The text is read at tap time, so each tap searches what the field holds then.
        findViewById(R.id.search_button).setOnClickListener(v -> getChannels(searchText.getText().toString(), true));
        // The startup request sends an empty word string with search false, so its answer becomes
        // the channel list and not search results.
        getChannels("", false);
        getVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume, so a movie added or removed elsewhere shows here when the screen
        // returns.
        favouriteVideoAdapter.addVideoFavouriteList(databaseHelper.getVideoFavorite());
        favouriteVideoAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the API for the channels whose title holds the words, and shows them as search results
     * or, for the start, as the channel list.
     */
    private void getChannels(String words, final boolean search) {
        RequestParams params = new RequestParams();
        params.put("get_search_channels", words);
        // The handler is created on the main thread, so its callbacks run there and may change
        // views directly.
        new AsyncHttpClient().get(Constant.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    ArrayList<ItemChannel> channels = parseChannels(new String(responseBody));
                    if (search) {
                        searchAdapter.addSearchItem(channels);
                        searchAdapter.notifyDataSetChanged();
                    } else {
                        // Each answer installs a new ChannelAdapter, replacing any earlier one
                        // rather than updating it.
                        channelListView.setAdapter(new ChannelAdapter(MainActivity.this, channels, R.layout.row_home_channel_item));
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing field is printed and dropped, so the lists keep
                    // whatever they showed before.
                    e.printStackTrace();
                }
            }

            // A failed request changes nothing on screen and shows no message.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void getVideos() {
        RequestParams params = new RequestParams();
        // The movie request always sends an empty word string.
        params.put("get_search_videos", "");
        new AsyncHttpClient().get(Constant.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The parsed list goes straight into a new adapter, replacing any earlier one.
                    movieListView.setAdapter(new MovieAdapter(MainActivity.this, parseVideos(new String(responseBody))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /** A null or empty stream_list leaves the channel without streams. */
    private static ArrayList<ItemChannel> parseChannels(String result) throws JSONException {
        ArrayList<ItemChannel> channels = new ArrayList<>();
        // Both the channel and the movie answers carry their items under "LIVETV". Any getString
        // on a missing key throws and ends the whole parse; for example, with three items where
        // the second lacks "channel_thumbnail", no channels are returned at all.
        JSONArray jsonArray = new JSONObject(result).getJSONArray("LIVETV");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject objJson = jsonArray.getJSONObject(i);
            ItemChannel objItem = new ItemChannel();
            objItem.setId(objJson.getString("id"));
            objItem.setChannelName(objJson.getString("channel_title"));
            objItem.setChannelCategory(objJson.getString("category_name"));
            objItem.setImage(objJson.getString("channel_thumbnail"));
            // optJSONArray gives null rather than throwing when "stream_list" is missing or is not
            // an array.
            JSONArray streamListArray = objJson.optJSONArray("stream_list");
            if (streamListArray != null && streamListArray.length() > 0) {
                List<ItemStream> itemStreamList = new ArrayList<>();
                for (int j = 0; j < streamListArray.length(); j++) {
                    JSONObject stream = streamListArray.getJSONObject(j);
                    // Every stream must have all five fields, or the JSONException aborts the
                    // whole list.
                    itemStreamList.add(new ItemStream(stream.getString("stream_id"), stream.getString("name"),
                            stream.getString("stream_url"), stream.getString("token"), stream.getString("agent")));
                }
                objItem.setStream(true);
                objItem.setStreamList(itemStreamList);
            }
            channels.add(objItem);
        }
        return channels;
    }

    /** A null or empty stream_list leaves the video without streams. */
    private static ArrayList<ItemVideo> parseVideos(String result) throws JSONException {
        ArrayList<ItemVideo> videos = new ArrayList<>();
        // Movies come under the same "LIVETV" key as channels.
        JSONArray jsonArray = new JSONObject(result).getJSONArray("LIVETV");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject objJson = jsonArray.getJSONObject(i);
            ItemVideo objItem = new ItemVideo();
            objItem.setId(objJson.getString("id"));
            objItem.setVideoTitle(objJson.getString("video_title"));
            objItem.setVideoCategory(objJson.getString("category_name"));
            objItem.setVideoThumbnailB(objJson.getString("video_thumbnail"));
            JSONArray streamListArray = objJson.optJSONArray("stream_list");
            if (streamListArray != null && streamListArray.length() > 0) {
                List<ItemVodStream> itemStreamList = new ArrayList<>();
                for (int j = 0; j < streamListArray.length(); j++) {
                    JSONObject stream = streamListArray.getJSONObject(j);
                    // Movie streams take their id from "vod_stream_id", not from "stream_id".
                    itemStreamList.add(new ItemVodStream(stream.getString("vod_stream_id"), stream.getString("name"),
                            stream.getString("stream_url"), stream.getString("token"), stream.getString("agent")));
                }
                objItem.setStream(true);
                objItem.setStreamList(itemStreamList);
            }
            videos.add(objItem);
        }
        return videos;
    }
}
