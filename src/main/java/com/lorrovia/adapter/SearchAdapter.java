/*
 * Lists channel search results in a RecyclerView and turns a tap on a row into playback.
 * onBindViewHolder fills each row from the ItemChannel list given to addSearchItem, marks
 * favourites from DatabaseHelper, and wires a popup menu to add or remove a favourite or to report
 * the channel. A tap goes through createDialog when a channel has more than one stream, then to
 * playStream; a ".m3u8" stream first gets a token through two chained POSTs (the token_list from
 * Constant.API_URL, then the matching token_link) before it reaches selectPlayer. selectPlayer
 * uses the saved default-player preference or asks with a dialog, and startPlayer maps the index
 * 0–8 to an in-app activity or a PlayerManager call.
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
import android.view.MenuItem;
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
import com.lorrovia.item.ItemChannel;
import com.lorrovia.item.ItemStream;
import com.lorrovia.live.MainActivity;
import com.lorrovia.live.PlayerManager;
import com.lorrovia.live.ReportChannelActivity;
import com.lorrovia.live.TVPlayActivity;
import com.lorrovia.live.VideoPlayActivity;
import com.lorrovia.util.BannerAds;
import com.lorrovia.util.ColumnQty;
import com.lorrovia.util.Constant;
import com.lorrovia.util.PopUpAds;
import com.github.ornolfr.ratingview.RatingView;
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

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
    /**
     * Used to inflate rows, build the popup menu and dialogs, start activities and read the
     * default shared preferences, so every feature of the adapter goes through this one context.
     */
    private Context mContext;
    private int rowLayout;
    /**
     * Null until addSearchItem is called; getItemCount treats null as zero rows, so the
     * RecyclerView asks for no bind before a list is set.
     */
    private ArrayList<ItemChannel> dataList;

    /**
     * Opened once in the constructor and reused: each bind reads the whole favourites table, and
     * each menu tap checks, adds or removes a single favourite.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Stores the context and opens databaseHelper, which is used on every bind and menu click. The
     * rows come later through addSearchItem.
     */
    public SearchAdapter(Context context) {
        this.mContext = context;
        databaseHelper = new DatabaseHelper(mContext);
    }

    /**
     * Holds the row's child views, looked up once when the row is created, so binding a recycled
     * row only sets values and does not search the layout again.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView channelFavoriteImage;
        TextView text, textCategory, textMenu;
        LinearLayout lyt_parent;
        RatingView ratingView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            channelFavoriteImage = itemView.findViewById(R.id.channel_favorite);
            text = itemView.findViewById(R.id.text);
            textCategory = itemView.findViewById(R.id.textCategory);
            textMenu = itemView.findViewById(R.id.textViewOptions);
            lyt_parent = itemView.findViewById(R.id.rootLayout);
            ratingView = itemView.findViewById(R.id.ratingView);
        }
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        System.out.println("SEARCH ADAPTER");
        // The parent is passed only so the row gets its layout params; attachToRoot is false
        // because the RecyclerView attaches the returned view itself. viewType is ignored, so
        // every row uses this one layout.
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_home_channel_item, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchViewHolder holder, final int position) {
        // position indexes straight into dataList, so the list has to stay the same object and
        // size between getItemCount and this call.
        final ItemChannel singleItem = dataList.get(position);
        holder.text.setText(singleItem.getChannelName());
        holder.textCategory.setText(singleItem.getChannelCategory());

        // The placeholder drawable shows until Picasso finishes loading; a recycled row is
        // retargeted to the new image by the same call.
        Picasso.get().load(singleItem.getImage()).placeholder(R.drawable.placeholder).into(holder.image);

        // Runs on every bind and passes the static MainActivity.mAdViewLayout, so the banner is
        // shown into the main screen's layout rather than into this row.
        BannerAds.ShowBannerAds(mContext, MainActivity.mAdViewLayout);

        // The listener captures singleItem for this bind; when the row is recycled for another
        // position, the next bind replaces the listener, so a tap always acts on the item now
        // shown.
        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("STREAM CLICK");
                PopUpAds.ShowInterstitialAds(mContext);
                // Only stream channels play. With more than one stream the user picks one in
                // createDialog; with one stream, index 0 is played directly.
                if (singleItem.isStream()) {
                    if(singleItem.getStreamList().size() > 1){
                        createDialog(singleItem.getStreamList(), singleItem.getChannelName());
                    }else{
                        playStream(singleItem.getStreamList().get(0));
                    }
                } else {
                    System.out.println("we have to implemetsn");
                }
            }
        });

        // The full favourites table is read here for each bound row and compared by id below.
        ArrayList<ItemChannel> favoriteList = databaseHelper.getChannelFavorite();
        // Reset first because the holder may be recycled from a favourite row; without this, a
        // non-favourite row could keep a visible star left over from an earlier item.
        holder.channelFavoriteImage.setVisibility(View.GONE);

        if (favoriteList.size() > 0) {
            for (int i = 0; i < favoriteList.size(); i++) {
                String id = favoriteList.get(i).getId();
                // Ids are compared as strings with equals; the loop has no break, but a match only
                // ever sets VISIBLE, so one or more matching ids give the same result.
                if (id.equals(singleItem.getId())){
                    holder.channelFavoriteImage.setVisibility(View.VISIBLE);
                }
            }
        }

        holder.textMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the options text view and built fresh on each tap, so
                // its add/remove state reflects the database at the moment of the tap.
                PopupMenu popup = new PopupMenu(mContext, holder.textMenu);
                popup.inflate(R.menu.options_menu);

                Menu popupMenu = popup.getMenu();
                // Only one of the two favourite actions stays visible: "remove" when the id is
                // already stored, "add" when it is not.
                if(databaseHelper.getChannelFavouriteById(singleItem.getId())){
                    popupMenu.findItem(R.id.option_add_favourite).setVisible(false);
                }
                else{
                    popupMenu.findItem(R.id.option_remove_favourite).setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.option_add_favourite:
                                // Column keys id, title, image, category and stream_url are the
                                // values stored for the favourite; stream_url takes getChannelUrl,
                                // not a URL from the stream list.
                                ContentValues fav = new ContentValues();
                                fav.put("id", singleItem.getId());
                                fav.put("title", singleItem.getChannelName());
                                fav.put("image", singleItem.getImage());
                                fav.put("category", singleItem.getChannelCategory());
                                fav.put("stream_url", singleItem.getChannelUrl());
                                // Stored under the "channel" type with null as the third argument.
                                databaseHelper.addFavourite("channel", fav, null);
                                Toast.makeText(mContext, mContext.getString(R.string.favourite_add), Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.option_remove_favourite:
                                databaseHelper.removeChannelFavouriteById(singleItem.getId());
                                Toast.makeText(mContext, mContext.getString(R.string.favourite_remove), Toast.LENGTH_SHORT).show();
                                break;
                            // The report screen receives the channel's id, name, category and
                            // image as the extras "Id", "cName", "cCategory" and "cImage".
                            case R.id.option_report:
                                Intent intent = new Intent(mContext, ReportChannelActivity.class);
                                intent.putExtra("Id", singleItem.getId());
                                intent.putExtra("cName", singleItem.getChannelName());
                                intent.putExtra("cCategory", singleItem.getChannelCategory());
                                intent.putExtra("cImage", singleItem.getImage());
                                mContext.startActivity(intent);
                                break;
                            default:
                                break;
                        }
                        // Returns false for every item, including the ones already handled above.
                        return false;
                    }
                });

                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero rows while no list has been given, so an adapter attached before addSearchItem
        // shows nothing and never reaches onBindViewHolder.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Keeps the caller's list object as given, so later changes to that list show here. No notify
     * call is made in this method, so the caller has to make the RecyclerView refresh.
     */
    public void addSearchItem(ArrayList<ItemChannel> dataList) {
        this.dataList = dataList;
    }

    /**
     * Shows a title-less dialog listing the stream names. Tapping one plays it and closes the
     * dialog; closing the dialog without a tap plays nothing.
     */
    private void createDialog(final List<ItemStream> streamList, String title) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stream_dialog);

        TextView titleView = dialog.findViewById(R.id.stream_dialog_title);
        ListView listView = dialog.findViewById(R.id.stream_list_view);

        titleView.setText("We have got multiple keys for "+title+". Please select one");

        // Names are added in streamList order, so list position i in the dialog maps back to
        // streamList.get(i) in the click handler.
        List<String> stringList = new ArrayList<>();
        for(int i=0;i<streamList.size();i++) {
            ItemStream itemStream = streamList.get(i);
            stringList.add(itemStream.getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, stringList);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // playStream runs before dismiss; for ".m3u8" streams it only starts the network
                // requests, so the dialog is gone long before any player opens.
                playStream(streamList.get(i));
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Builds the "data" request value: the current Unix time in seconds joined with
     * Constant.generator's hash as "timestamp&hash", passed to ColumnQty.encrypt and then to
     * ColumnQty.bytesToHex. Non-".m3u8" URLs skip the network and go straight to selectPlayer.
     */
    private void playStream(final ItemStream itemStream) {
        String datasecure = null;
        // Whole seconds since the epoch, e.g. 1700000000123 ms gives "1700000000". The same string
        // is hashed and sent, so both halves of the payload share one time value.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String hash = Constant.generator(timestamp);
        ColumnQty secure = new ColumnQty();
        try {
            // If encrypt throws, the stack trace is printed and datasecure stays null when it is
            // put into the request below.
            datasecure = ColumnQty.bytesToHex(secure.encrypt(timestamp + "&" + hash));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a URL ending exactly in ".m3u8" goes through the token lookup; any query string
        // after the extension sends it down the direct branch instead.
        if (itemStream.getStreamUrl().endsWith(".m3u8")) {
            // Captured now so the response handler can match it against each entry's t_id.
            final String token = itemStream.getToken();

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("data", datasecure);
            // Asynchronous: playStream returns at once and playback, if any, starts from the
            // callbacks. An empty onFailure means a failed request ends the flow with no message
            // to the user.
            client.post(Constant.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String datasecure = null;
                    // A fresh timestamp and hash are built for the second request instead of
                    // reusing the first payload, so the value reflects when the token request is
                    // sent.
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

                    String hash = Constant.generator(timestamp);
                    String result = new String(responseBody);
                    ColumnQty secure = new ColumnQty();
                    try {
                        datasecure = ColumnQty.bytesToHex(secure.encrypt(timestamp + "&" + hash));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Expects the body shaped as {"LIVETV": {"token_list": [{"t_id": ...,
                        // "token_link": ...}, ...]}}; a missing key or bad JSON throws
                        // JSONException, which is printed and ends the flow.
                        JSONObject mainJson = new JSONObject(result);
                        JSONObject jsonObject = mainJson.getJSONObject("LIVETV");
                        JSONArray jsonArray = jsonObject.getJSONArray("token_list");

                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject objJson = jsonArray.getJSONObject(i);
                                // Each entry whose t_id equals the stream's token starts its own
                                // POST to that entry's token_link. If none match, nothing plays;
                                // if several match, each reply calls selectPlayer.
                                if (token.equals(objJson.getString("t_id"))) {
                                    String token_link = objJson.getString("token_link");
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    RequestParams params = new RequestParams();
                                    params.put("data", datasecure);
                                    // This handler's onSuccess turns the response text into the
                                    // suffix added to the stream URL; its onFailure is empty, so a
                                    // failed token request also ends silently.
                                    client.post(token_link, params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String result = new String(responseBody);
                                            String url = itemStream.getStreamUrl();
                                            StringBuilder builder = new StringBuilder(result);
                                            int count = 0;
                                            // Strip padding characters at fixed offsets counted from the end
                                            for (int i = result.length() - 1; i >= 0; i--) {
                                                // Walking from the last index means each delete only
                                                // shifts characters already passed, so i still
                                                // points at the same character in builder and in
                                                // result. Example: a 30-character reply loses the
                                                // characters at indices 19 and 7 (count 10 and 22);
                                                // a reply of 10 characters or fewer is left
                                                // unchanged.
                                                if (count == 10 || count == 22 || count == 34 || count == 46 || count == 58) {
                                                    builder.deleteCharAt(i);
                                                }
                                                count++;
                                            }
                                            result = builder.toString();
                                            // The token is appended to the stream's own URL in a
                                            // copy that goes to the player, so the ItemStream held
                                            // by the list item keeps its ".m3u8" URL for the next play.
                                            selectPlayer(itemStream.withStreamUrl(url + result));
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
            // Any URL not ending in ".m3u8" is played as stored, with no token request.
            selectPlayer(itemStream);
        }
    }

    /**
     * A stored preference other than "-1" picks the player at once; otherwise a chooser dialog
     * asks for one and can save it. The choice is an index from 0 to 8 that startPlayer maps to a
     * player.
     */
    private void selectPlayer(final ItemStream itemStream) {
        String player;
        try {
            // "-1" is the default when no player has been saved, and it is the value the check
            // below treats as "ask the user".
            player = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.key_default_player), "-1");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        // The stored value comes from the "Always" button below as String.valueOf of the chosen
        // index, so it reads back as a decimal string such as "3".
        if (player.equals("-1")) {
            // A one-element array so the anonymous listeners can change the choice while the local
            // itself stays effectively final; -1 means nothing has been picked yet.
            final int selectedPlayer[] = {-1};

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Choose Player");
            // The nine image views below come from this inflated layout, and each maps to one
            // index in the click listener.
            View alertView = View.inflate(mContext, R.layout.mediaplayerchoseralert, null);

            ImageView ivMx = alertView.findViewById(R.id.mxplayer);
            ImageView ivVitamo = alertView.findViewById(R.id.vitamo);
            ImageView ivXMTV = alertView.findViewById(R.id.xmpplayer);
            ImageView ivBubbleUpnp = alertView.findViewById(R.id.bubbleupnpplayer);
            ImageView ivLocalcast = alertView.findViewById(R.id.localcastplayer);
            ImageView ivLua = alertView.findViewById(R.id.lua);
            ImageView ivWebcast = alertView.findViewById(R.id.webcastplayer);
            ImageView ivVideoPlayer = alertView.findViewById(R.id.videoplayer);
            ImageView ivAndroid = alertView.findViewById(R.id.android);

            // One shared listener: the tapped image gets a light gray background, the other eight
            // go transparent, and the index is stored. Mapping: vitamo 0, videoplayer 1, android
            // 2, mxplayer 3, xmpplayer 4, lua 5, webcastplayer 6, localcastplayer 7,
            // bubbleupnpplayer 8.
            View.OnClickListener playerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (id == R.id.vitamo) {
                        ivVitamo.setBackgroundColor(Color.LTGRAY);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 0;

                    } else if (id == R.id.videoplayer) {
                        ivVideoPlayer.setBackgroundColor(Color.LTGRAY);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 1;

                    } else if (id == R.id.android) {
                        ivAndroid.setBackgroundColor(Color.LTGRAY);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 2;

                    } else if (id == R.id.mxplayer) {
                        ivMx.setBackgroundColor(Color.LTGRAY);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 3;

                    } else if (id == R.id.xmpplayer) {
                        ivXMTV.setBackgroundColor(Color.LTGRAY);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 4;

                    } else if (id == R.id.lua) {
                        ivLua.setBackgroundColor(Color.LTGRAY);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 5;

                    } else if (id == R.id.webcastplayer) {
                        ivWebcast.setBackgroundColor(Color.LTGRAY);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 6;

                    } else if (id == R.id.localcastplayer) {
                        ivLocalcast.setBackgroundColor(Color.LTGRAY);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivBubbleUpnp.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 7;

                    } else if (id == R.id.bubbleupnpplayer) {
                        ivBubbleUpnp.setBackgroundColor(Color.LTGRAY);
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivLua.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        ivXMTV.setBackgroundColor(Color.TRANSPARENT);
                        ivLocalcast.setBackgroundColor(Color.TRANSPARENT);
                        ivVitamo.setBackgroundColor(Color.TRANSPARENT);
                        ivWebcast.setBackgroundColor(Color.TRANSPARENT);
                        ivVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 8;

                    }
                }
            };

            // Without these registrations, taps on the images would not change selectedPlayer, and
            // both buttons would keep showing the "select a player" toast.
            ivVitamo.setOnClickListener(playerClickListener);
            ivVideoPlayer.setOnClickListener(playerClickListener);
            ivAndroid.setOnClickListener(playerClickListener);
            ivMx.setOnClickListener(playerClickListener);
            ivXMTV.setOnClickListener(playerClickListener);
            ivLua.setOnClickListener(playerClickListener);
            ivLocalcast.setOnClickListener(playerClickListener);
            ivWebcast.setOnClickListener(playerClickListener);
            ivBubbleUpnp.setOnClickListener(playerClickListener);

            builder.setView(alertView).setPositiveButton("Always", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Replaced by the button listeners set in onShow
                    startPlayer(selectedPlayer[0], itemStream);
                }
            }).setNegativeButton("Just Once", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Like the positive button, this builder listener is superseded once onShow
                    // sets the button's own click listener.
                    startPlayer(selectedPlayer[0], itemStream);
                }
            });

            // create is used instead of show so the show listener can be attached before the
            // buttons exist on screen.
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The buttons exist only once the dialog is shown, so they are fetched here.
                    // Setting a View.OnClickListener directly replaces AlertDialog's default
                    // handling, which would close the dialog on every press; this lets a press
                    // with no selection keep the dialog open.
                    Button btnAlways = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnJustOnce = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    btnAlways.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With no image tapped, the toast asks for a choice and the dialog
                            // stays open, since nothing calls dismiss on this path.
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                // Saves the index as a string, e.g. choosing the lua image saves
                                // "5", so the next selectPlayer call skips this dialog and goes
                                // straight to startPlayer(5, ...).
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(
                                        mContext.getString(R.string.key_default_player), String.valueOf(selectedPlayer[0])).apply();
                                Toast.makeText(mContext, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                                startPlayer(selectedPlayer[0], itemStream);
                                alertDialog.dismiss();
                            }
                        }
                    });

                    btnJustOnce.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same selection check as "Always", but nothing is saved, so the
                            // dialog appears again on the next play.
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
            // Any exception from show is printed and the method ends without playing.
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Uses the saved index directly; e.g. "0" opens TVPlayActivity without any dialog.
            startPlayer(Integer.parseInt(player), itemStream);
        }
    }

    /**
     * Maps an index to a player. Indices 0 and 2 start in-app activities with the URL in the
     * "videoUrl" extra. The others call PlayerManager: play if the matching app is found,
     * otherwise its install method. Any value outside 0–7 falls through to the last branch.
     */
    private void startPlayer(int player, ItemStream selectedStream) {
        if (player == 0) {
            Intent intent = new Intent(mContext, TVPlayActivity.class);
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);
        } else if (player == 1) {
            // Each external branch checks first, so a missing app leads to its install call
            // instead of a failed play attempt; the stream is not played in that case.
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
                // This branch, the webcast branch and the final branch also pass the stream's
                // agent and token; the XMTV branch passes the agent only; the remaining external
                // players get just the name and URL.
                PlayerManager.MXPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(),selectedStream.getAgent(),selectedStream.getToken());
            } else {
                PlayerManager.installMXPlayer(mContext);
            }
        } else if (player == 4) {
            if (PlayerManager.isXMTVPlayerAvailable(mContext)) {
                PlayerManager.XMTVPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(),selectedStream.getAgent());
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
                PlayerManager.WebVideoCastPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(),selectedStream.getAgent(),selectedStream.getToken());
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
            // Reached for index 8 and for any other unmatched value, so an unexpected stored
            // number still ends up here.
            if (PlayerManager.isBubbleUpnpAvailable(mContext)) {
                PlayerManager.BubbleUpnpPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(),selectedStream.getAgent(),selectedStream.getToken());
            } else {
                PlayerManager.installBubbleUpnp(mContext);
            }
        }
    }

    /**
     * Returns "videos/mp4" for URLs ending in ".mp4" and "application/x-mpegurl" for everything
     * else, so ".m3u8" and unknown endings give the same answer.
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
