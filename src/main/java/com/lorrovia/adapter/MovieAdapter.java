/*
 * Shows a list of videos as grid rows and turns a tap on a row into playback. Each row shows its
 * title and thumbnail, and a favourite star taken from the favourites table. A popup menu adds or
 * removes that favourite. A tap goes through createDialog when a video has several streams, then
 * through playStream. For ".m3u8" URLs, playStream first posts an encrypted payload to
 * Constant.API_URL, then to the token link whose t_id matches, and appends the trimmed reply to
 * the URL. selectPlayer then uses the saved player index or asks for one, and startPlayer opens
 * that player.
 */
package com.lorrovia.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrovia.R;
import com.lorrovia.db.DatabaseHelper;
import com.lorrovia.item.ItemVideo;
import com.lorrovia.item.ItemVodStream;
import com.lorrovia.live.MainActivity;
import com.lorrovia.live.PlayerManager;
import com.lorrovia.live.TVPlayActivity;
import com.lorrovia.live.VideoPlayActivity;
import com.lorrovia.util.BannerAds;
import com.lorrovia.util.ColumnQty;
import com.lorrovia.util.Constant;
import com.lorrovia.util.Global;
import com.lorrovia.util.PopUpAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.ItemRowHolder> {

    /**
     * Kept as passed in, not copied, so the rows always reflect the caller's list.
     */
    private ArrayList<ItemVideo> dataList;
    /**
     * createDialog and selectPlayer build dialogs from this context, and Android needs an Activity
     * context to show them.
     */
    private Context mContext;
    /**
     * One helper per adapter, queried on every bind and every time the menu opens.
     */
    private DatabaseHelper databaseHelper;

    public MovieAdapter(Context mContext, ArrayList<ItemVideo> dataList) {
        this.dataList = dataList;
        this.mContext = mContext;
        // The helper is created here, so favourite lookups in onBindViewHolder need no setup
        // beforehand.
        databaseHelper = new DatabaseHelper(mContext);
    }

    @NonNull
    @Override
    public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing the parent with attach set to false lets the row take its size from the parent's
        // layout params while RecyclerView attaches it itself.
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_home_channel_item, viewGroup, false);
        return new ItemRowHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemRowHolder viewHolder, int i) {
        // The item is read once per bind and captured by the listeners below, so they act on the
        // item shown when the row was bound.
        final ItemVideo singleItem = dataList.get(i);
        viewHolder.text.setText(singleItem.getVideoTitle());
        Picasso.get()
                .load(singleItem.getVideoThumbnailB())
                .placeholder(R.drawable.placeholder)
                .into(viewHolder.image);

        // This runs on every bind and targets MainActivity's shared ad layout, not a view inside
        // the row.
        BannerAds.ShowBannerAds(mContext, MainActivity.mAdViewLayout);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While Global.view_flag is 1, taps on every row are ignored; any other value lets
                // the tap go on.
                if (Global.view_flag == 1) {
                    return;
                } else {
                    // The interstitial is requested before playback starts, on each accepted tap.
                    PopUpAds.ShowInterstitialAds(mContext);
                    // Items where isStream() is false get the ad and nothing else.
                    if(singleItem.isStream()){
                        // More than one stream opens the chooser; a single stream is played
                        // directly from index 0.
                        if(singleItem.getStreamList().size() > 1){
                            createDialog(singleItem.getStreamList(), singleItem.getVideoTitle());
                        } else {
                            playStream(singleItem.getStreamList().get(0));
                        }
                    }
                }
            }
        });

        // Favourites are reloaded from the database on each bind, so the cost grows with the
        // number of favourites for every row shown.
        ArrayList<ItemVideo> favoriteList = databaseHelper.getVideoFavorite();
        // The star is reset first because holders are reused, and a recycled row would otherwise
        // keep the previous item's star.
        viewHolder.channelFavoriteImage.setVisibility(View.GONE);
        if (favoriteList.size() > 0) {
            // The loop does not stop at a match; a duplicate id just sets the star visible again,
            // with the same result.
            for (int i1 = 0; i1 < favoriteList.size(); i1++) {
                String id = favoriteList.get(i1).getId();
                if (id.equals(singleItem.getId())) {
                    viewHolder.channelFavoriteImage.setVisibility(View.VISIBLE);
                }
            }
        }

        // The menu is rebuilt on each click, so it reflects the database at that moment rather
        // than at bind time.
        viewHolder.textMenu.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(mContext, viewHolder.textMenu);
            popup.inflate(R.menu.options_menu);
            Menu popupMenu = popup.getMenu();
            // The database is checked each time the menu opens, so only one of add or remove is
            // offered. Reports are for channels only.
            popupMenu.findItem(R.id.option_report).setVisible(false);
            if (databaseHelper.getVideoFavouriteById(singleItem.getId())) {
                popupMenu.findItem(R.id.option_add_favourite).setVisible(false);
            } else {
                popupMenu.findItem(R.id.option_remove_favourite).setVisible(false);
            }
            // Neither branch rebinds the row, so the star icon changes only the next time this row
            // is bound.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.option_add_favourite:
                        // The row stores id, title, thumbnail and category under the "video" type;
                        // these are the fields the favourite check reads back through getId.
                        ContentValues fav = new ContentValues();
                        fav.put("id", singleItem.getId());
                        fav.put("title", singleItem.getVideoTitle());
                        fav.put("image", singleItem.getVideoThumbnailB());
                        fav.put("category", singleItem.getVideoCategory());
                        databaseHelper.addFavourite("video", fav, null);
                        Toast.makeText(mContext, mContext.getString(R.string.favourite_add), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.option_remove_favourite:
                        // Removal is by id only, so every stored entry with that id is targeted in
                        // the same call.
                        databaseHelper.removeVideoFavouriteById(singleItem.getId());
                        Toast.makeText(mContext, mContext.getString(R.string.favourite_remove), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                return false;
            });
            popup.show();
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated, so binding does not search
     * the layout again.
     */
    class ItemRowHolder extends RecyclerView.ViewHolder {

        ImageView channelFavoriteImage, image;
        TextView text, textMenu;
        LinearLayout iv_layout, lyt_parent;

        ItemRowHolder(View itemView) {
            super(itemView);

            // These ids must exist in row_home_channel_item, or the fields stay null and binding
            // fails.
            channelFavoriteImage = itemView.findViewById(R.id.channel_favorite);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            textMenu = itemView.findViewById(R.id.textViewOptions);
            lyt_parent = itemView.findViewById(R.id.rootLayout);
        }
    }

    private void getStreamUrl() {

    }

    /**
     * Shows one row per stream, in the same order as streamList, so the tapped position indexes
     * streamList directly.
     */
    private void createDialog(final List<ItemVodStream> streamList, String title){
        final Dialog dialog = new Dialog(mContext);
        // The title bar is removed because the layout brings its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stream_dialog);
        TextView titleView = dialog.findViewById(R.id.stream_dialog_title);
        final ListView listView = dialog.findViewById(R.id.stream_list_view);
        titleView.setText("We have got multiple keys for "+ title + ". Please select one");
        List<String> stringList = new ArrayList<>();
        // Only names are shown; the full stream object is fetched by position when a row is
        // tapped.
        for(int i=0;i<streamList.size(); i++){
            ItemVodStream itemStream = streamList.get(i);
            stringList.add(itemStream.getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, stringList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Playback is started before the dialog closes. playStream may return before its
                // network requests finish, so the dialog closes at once either way.
                playStream(streamList.get(i));
                dialog.dismiss();
            }
        });
        listView.setAdapter(arrayAdapter);
        dialog.show();
    }

    /**
     * Builds a payload of the current time in seconds and Constant.generator's hash of it, joined
     * by "&", then encrypted by ColumnQty and hex-encoded. If encryption throws, datasecure stays
     * null and that null is what gets posted.
     */
    private void playStream(final ItemVodStream itemStream) {
        String datasecure = null;
        // Milliseconds are divided down to whole seconds, for example 12345678 ms gives "12345".
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        String hash = Constant.generator(time);
        ColumnQty secure = new ColumnQty();
        try {
            datasecure = ColumnQty.bytesToHex(secure.encrypt(time + "&" + hash));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only URLs ending in ".m3u8" go through the token exchange; any other URL goes straight
        // to player selection unchanged.
        if (itemStream.getStreamUrl().endsWith(".m3u8")) {
            // Captured here so the response callback can match it against the t_id values returned
            // by the API.
            final String token = itemStream.getToken();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("data", datasecure);
            // AsyncHttpResponseHandler delivers callbacks on the looper of the thread that created
            // it, here the UI thread of the click, so selectPlayer can build dialogs from inside
            // onSuccess.
            client.post(Constant.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A fresh payload with a new timestamp is built for the second request rather
                    // than reusing the first one.
                    String datasecure = null;
                    String time = String.valueOf(System.currentTimeMillis() / 1000L);
                    String hash = Constant.generator(time);
                    String result = new String(responseBody);
                    ColumnQty secure = new ColumnQty();
                    try {
                        datasecure = ColumnQty.bytesToHex(secure.encrypt(time + "&" + hash));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Expects the shape {"LIVETV":{"token_list":[{"t_id":…,"token_link":…}]}}.
                        // A missing key throws JSONException, which is caught and printed, and
                        // nothing plays.
                        JSONArray jsonArray = new JSONObject(result).getJSONObject("LIVETV").getJSONArray("token_list");
                        if (jsonArray.length() > 0) {
                            // Every entry whose t_id equals the stream's token starts its own
                            // request. With duplicate t_id values, the player is chosen once per
                            // match.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject objJson = jsonArray.getJSONObject(i);
                                if (token.equals(objJson.getString("t_id"))) {
                                    String token_link = objJson.getString("token_link");
                                    AsyncHttpClient client2 = new AsyncHttpClient();
                                    RequestParams params = new RequestParams();
                                    // The second post carries the newer payload to the token link
                                    // taken from the API reply.
                                    params.put("data", datasecure);
                                    client2.post(token_link, params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String result = new String(responseBody);
                                            String url = itemStream.getStreamUrl();
                                            StringBuilder builder = new StringBuilder(result);
                                            // Drop the characters at fixed positions counted from the end of the response
                                            int count = 0;
                                            // The loop walks from the last character backwards, so
                                            // count is the distance from the end. Deleting at
                                            // higher indices first leaves the lower indices still
                                            // to be visited where they were. For a 60-character
                                            // reply, counts 10, 22, 34, 46 and 58 remove indices
                                            // 49, 37, 25, 13 and 1, leaving 55 characters. A
                                            // 30-character reply loses only indices 19 and 7, and
                                            // a reply of 10 characters or fewer is unchanged.
                                            for (int i = result.length() - 1; i >= 0; i--) {
                                                if (count == 10 || count == 22 || count == 34 || count == 46 || count == 58) {
                                                    builder.deleteCharAt(i);
                                                }
                                                count++;
                                            }
                                            result = builder.toString();
                                            // The trimmed response is appended to the item's own
                                            // stream URL in a copy, and that combined URL is what
                                            // selectPlayer hands to the player; the item keeps its
                                            // ".m3u8" URL for the next play.
                                            selectPlayer(itemStream.withStreamUrl(url + result));
                                            // Prints the combined URL to standard output on each
                                            // successful exchange.
                                            System.out.println("Stream url m3u8" + url + result);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } else {
            // Non-".m3u8" streams skip both requests and keep their own URL.
            selectPlayer(itemStream);
        }
    }

    /**
     * The saved index lives in default shared preferences under key_default_player, as a string.
     * The default "-1" means no player has been saved yet, which opens the chooser dialog.
     */
    private void selectPlayer(final ItemVodStream itemStream) {
        String player;

        try {
            // If this lookup throws NullPointerException, the stack trace is printed and the
            // method returns without playing anything.
            player = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.key_default_player), "-1");

        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        if (player.equals("-1")) {
            // A one-element array lets the anonymous listeners below write the choice; -1 means
            // nothing has been picked yet.
            final int[] selectedPlayer = {-1};
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Choose Player");
            View dialogView = View.inflate(mContext, R.layout.mediaplayerchoseralert, null);
            final ImageView ivMx = dialogView.findViewById(R.id.mxplayer);

            final ImageView ivVitamo = dialogView.findViewById(R.id.vitamo);
            final ImageView ivXMTV = dialogView.findViewById(R.id.xmpplayer);
            final ImageView bubbleUpnp = dialogView.findViewById(R.id.bubbleupnpplayer);
            final ImageView localcast = dialogView.findViewById(R.id.localcastplayer);
            final ImageView lua = dialogView.findViewById(R.id.lua);
            final ImageView webcast = dialogView.findViewById(R.id.webcastplayer);
            final ImageView videoplayer = dialogView.findViewById(R.id.videoplayer);
            final ImageView android = dialogView.findViewById(R.id.android);
            // Each case shades the tapped icon light gray, clears the other eight, and stores its
            // index. The indices must stay in step with the branches in startPlayer: vitamo 0,
            // videoplayer 1, android 2, mxplayer 3, xmpplayer 4, lua 5, webcastplayer 6,
            // localcastplayer 7, bubbleupnpplayer 8.
            final View.OnClickListener playerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.vitamo:
                            ivVitamo.setBackgroundColor(Color.LTGRAY);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 0;
                            break;
                        case R.id.videoplayer:
                            videoplayer.setBackgroundColor(Color.LTGRAY);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 1;
                            break;
                        case R.id.android:
                            android.setBackgroundColor(Color.LTGRAY);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 2;
                            break;
                        case R.id.mxplayer:
                            ivMx.setBackgroundColor(Color.LTGRAY);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 3;
                            break;
                        case R.id.xmpplayer:
                            ivXMTV.setBackgroundColor(Color.LTGRAY);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 4;
                            break;
                        case R.id.lua:
                            lua.setBackgroundColor(Color.LTGRAY);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 5;
                            break;
                        case R.id.webcastplayer:
                            webcast.setBackgroundColor(Color.LTGRAY);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 6;
                            break;
                        case R.id.localcastplayer:
                            localcast.setBackgroundColor(Color.LTGRAY);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            bubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 7;
                            break;
                        case R.id.bubbleupnpplayer:
                            bubbleUpnp.setBackgroundColor(Color.LTGRAY);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            android.setBackgroundColor(Color.TRANSPARENT);
                            ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                            localcast.setBackgroundColor(Color.TRANSPARENT);
                            ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                            webcast.setBackgroundColor(Color.TRANSPARENT);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 8;
                            break;
                    }
                }
            };
            // All nine icons share one listener, which tells them apart by view id.
            ivVitamo.setOnClickListener(playerClickListener);
            videoplayer.setOnClickListener(playerClickListener);
            android.setOnClickListener(playerClickListener);
            ivMx.setOnClickListener(playerClickListener);
            ivXMTV.setOnClickListener(playerClickListener);
            lua.setOnClickListener(playerClickListener);
            localcast.setOnClickListener(playerClickListener);
            webcast.setOnClickListener(playerClickListener);
            bubbleUpnp.setOnClickListener(playerClickListener);

            // Handlers set through the builder close the dialog on any press. The onShow listeners
            // below replace them on the buttons themselves, so a press with nothing picked shows a
            // toast and keeps the dialog open.
            builder.setView(dialogView).setPositiveButton("Always", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPlayer(selectedPlayer[0], itemStream);
                }
            }).setNegativeButton("Just Once", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPlayer(selectedPlayer[0], itemStream);
                }
            });
            final AlertDialog alertDialog = builder.create();
            // AlertDialog.getButton only returns the buttons once the dialog is shown, so the
            // replacement listeners are attached in onShow.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button btnAlways = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnJustOnce = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnAlways.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                // "Always" saves the index as a string, so later calls skip the
                                // dialog and take the parseInt branch. "Just Once" saves nothing,
                                // and the dialog appears again next time.
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(mContext.getString(R.string.key_default_player), String.valueOf(selectedPlayer[0])).apply();
                                Toast.makeText(mContext, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                                startPlayer(selectedPlayer[0], itemStream);
                                // Dismissal is done by hand here because the replaced listener no
                                // longer closes the dialog on its own.
                                alertDialog.dismiss();
                            }
                        }
                    });
                    btnJustOnce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                startPlayer(selectedPlayer[0], itemStream);
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            try {
                // If show throws, for example when the context's window is no longer valid, the
                // trace is printed and no player starts.
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The saved string is turned back into an index, for example "3" gives startPlayer(3).
            startPlayer(Integer.parseInt(player), itemStream);
        }
    }

    /**
     * Index to target: 0 TVPlayActivity, 1 XVideoPlayer, 2 VideoPlayActivity, 3 MX player, 4 XMTV,
     * 5 Lua, 6 WebVideoCast, 7 Localcast, and anything else goes to BubbleUpnp. When an external
     * player is not installed, its install call runs instead, and this stream is not played in
     * that call.
     */
    private void startPlayer(int player, ItemVodStream selectedStream) {
        // Indices 0 and 2 open in-app activities and pass only the URL, under the "videoUrl"
        // extra.
        if (player == 0) {
            Intent intent = new Intent(mContext, TVPlayActivity.class);
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);
        } else if (player == 1) {
            // Each external branch checks availability first, so an uninstalled player starts its
            // install flow instead of a failed launch.
            if (PlayerManager.isXVideoPlayerAvailable(mContext)) {
                PlayerManager.XVideoPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                PlayerManager.installXVideoPlayer(mContext);
            }
        } else if (player == 2) {
            Intent intent = new Intent(mContext, VideoPlayActivity.class);
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);

        } else if (player == 3) {
            if (PlayerManager.isPackageInstalled(mContext, PlayerManager.getMXPlayerPackage(mContext))) {
                // This branch, 6 and the final branch also pass the stream's agent and token; 4
                // passes the agent only, and 1, 5 and 7 pass just the name and URL.
                PlayerManager.MXPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                PlayerManager.installMXPlayer(mContext);
            }
        } else if (player == 4) {
            if (PlayerManager.isXMTVPlayerAvailable(mContext)) {
                PlayerManager.XMTVPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent());
            } else {
                PlayerManager.installXMTV(mContext);
            }
        } else if (player == 5) {
            if (PlayerManager.isLuaAvailable(mContext)) {
                PlayerManager.luaPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                PlayerManager.installLuaPlayer(mContext);
            }
        } else if (player == 6) {
            if (PlayerManager.isWebVideoCastAvailable(mContext)) {
                PlayerManager.WebVideoCastPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                PlayerManager.installWebVideoCast(mContext);
            }
        } else if (player == 7) {
            if (PlayerManager.isLocalcastPlayerAvailable(mContext)) {
                PlayerManager.LocalcastPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                PlayerManager.installLocalcast(mContext);
            }
        } else {
            if (PlayerManager.isBubbleUpnpAvailable(mContext)) {
                PlayerManager.BubbleUpnpPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                PlayerManager.installBubbleUpnp(mContext);
            }
        }
    }


    /**
     * Maps a URL to a MIME type by its suffix. ".mp4" gives "videos/mp4"; ".m3u8" and every other
     * suffix share the HLS type.
     */
    private String getType(String videoUrl) {
        if (videoUrl.endsWith(".mp4")) {
            return "videos/mp4";
        } else if (videoUrl.endsWith(".m3u8")) {
            return "application/x-mpegurl";
        } else {
            return "application/x-mpegurl";
        }
    }
}
