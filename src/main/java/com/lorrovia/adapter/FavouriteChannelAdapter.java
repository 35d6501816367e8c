/*
 * Shows the user's favourite channels in a RecyclerView and, when a row is tapped, finds that
 * channel's streams and hands one to a video player. Rows come from the favourites store when the
 * adapter is built, and tryMoveSelection moves a focus index so the list can be driven by a D-pad.
 * A tap runs a chain of calls: getChannel searches the server by name, createDialog lets the user
 * pick among several streams, playStream fetches a token suffix for .m3u8 streams through two POST
 * requests, selectPlayer reads or asks for a player choice, and startPlayer launches it. Every
 * network step is asynchronous, and a failed request or malformed reply ends the chain with no
 * message. Dialogs, toasts and activity launches all use mContext, so it needs to be a context
 * that can show windows, such as an Activity.
 */
package com.lorrovia.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import com.lorrovia.fragment.FavouriteChannelFragment;
import com.lorrovia.item.ItemChannel;
import com.lorrovia.live.MainActivity;
import com.lorrovia.live.PlayerManager;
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

/**
 * Binds each favourite ItemChannel to an ItemRowHolder row and keeps the focus index for key
 * navigation, plus the context used by every dialog, toast and activity launch below.
 */
public class FavouriteChannelAdapter extends RecyclerView.Adapter<FavouriteChannelAdapter.ItemRowHolder> {
    private ArrayList<ItemChannel> dataList;
    private Context mContext;
    private DatabaseHelper databaseHelper;
    /**
     * Layout resource that onCreateViewHolder inflates for every row.
     */
    private int rowLayout;
    int selectedPosition = -1;
    /**
     * Index of the row drawn as selected. It starts at 0, so the first row is highlighted before
     * any move. Only tryMoveSelection changes it.
     */
    int focusedItem = 0;

    /**
     * Rows are read from the favourites table through the fragment's static databaseHelper, so
     * that helper must already exist when the adapter is built. The dataList argument is not
     * stored.
     */
    public FavouriteChannelAdapter(Context mContext, ArrayList<ItemChannel> dataList, int resource) {
        this.mContext = mContext;
        this.rowLayout = resource;
        this.dataList = FavouriteChannelFragment.databaseHelper.getChannelFavorite();
    }

    @Override
    @NonNull
    public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while the row
        // still gets the parent's layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ItemRowHolder(v);
    }

    /**
     * Swaps the list reference without calling any notify method, so the caller must notify the
     * adapter afterwards for rows to redraw. A null list makes getItemCount return 0.
     */
    public void addChannelFavouriteList(ArrayList<ItemChannel> itemChannelList) {
        dataList = itemChannelList;
    }

    /**
     * Moves the focus by direction rows, where -1 is up and +1 is down. It returns whether the
     * move happened. Example: with 3 items and focusedItem 2, direction +1 gives 3, which is not
     * below 3, so it returns false and nothing changes. With direction -1 it gives 1, and rows 2
     * and 1 are rebound.
     */
    public boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        int tryFocusItem = focusedItem + direction;

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryFocusItem >= 0 && tryFocusItem < getItemCount()) {
            // The old row is notified before focusedItem changes, so its rebind clears its
            // selected state.
            notifyItemChanged(focusedItem);
            focusedItem = tryFocusItem;
            notifyItemChanged(focusedItem);
            // Scrolling keeps the newly focused row on screen when the move goes past the visible
            // rows.
            lm.scrollToPosition(focusedItem);
            return true;
        }

        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemRowHolder holder, int position) {
        // The row at focusedItem is marked selected, so a D-pad move shows on both rebound rows.
        holder.itemView.setSelected(focusedItem == position);
        // Position indexes dataList directly. getItemCount keeps it within the list size.
        final ItemChannel singleItem = dataList.get(position);
        holder.text.setText(singleItem.getChannelName());
        holder.textCategory.setText(singleItem.getChannelCategory());
        // Picasso fetches the thumbnail asynchronously and shows the placeholder drawable until it
        // arrives.
        Picasso.get()
                .load(singleItem.getImage())
                .placeholder(R.drawable.placeholder)
                .into(holder.image);
        // This runs on every bind, so the banner in MainActivity's static layout is requested
        // again each time a row comes into view.
        BannerAds.ShowBannerAds(mContext, MainActivity.mAdViewLayout);
        // singleItem is captured as final, so each listener searches for the channel that was
        // bound when the listener was set.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUpAds.ShowInterstitialAds(mContext);
                // Only the name and id are passed on. The search result supplies the streams, not
                // the stored favourite.
                getChannel(singleItem.getChannelName(), singleItem.getId());
            }
        });
        // Two-line names get the small text size and one-line names the medium size. Any other
        // line count leaves the size the view already had, which a recycled row may carry over
        // from its previous item.
        if (holder.text.getLineCount() == 2) {
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.bvp_text_size_small));
        } else {
            if (holder.text.getLineCount() == 1) {
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.bvp_text_size_medium));
            }
        }
    }

    /**
     * Looks the favourite up again by name on the server instead of using stored data, so the
     * streams played are the current ones. Of the channels the server matches, the one with the
     * favourite's id plays.
     */
    private void getChannel(String channelName, String id) {
        // A new client is made for each tap, and its callbacks drive the rest of the play chain.
        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        // The name goes into the get_search_channels query, and the reply can list several
        // matching channels. This is why the loop below filters by id.
        params.put("get_search_channels", channelName);
        client.get(Constant.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform's default charset.
                String result = new String(responseBody);

                try {
                    JSONObject mainJson = new JSONObject(result);
                    // The reply must hold a LIVETV array. A missing key throws JSONException,
                    // which is caught below, and nothing plays.
                    JSONArray jsonArray = mainJson.getJSONArray("LIVETV");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objJson = jsonArray.getJSONObject(i);
                        ItemChannel objItem = new ItemChannel();
                        // Each channel entry must have all four of these keys. A missing one
                        // throws and aborts the whole loop, including channels after it.
                        objItem.setId(objJson.getString("id"));
                        objItem.setChannelName(objJson.getString("channel_title"));
                        objItem.setChannelCategory(objJson.getString("category_name"));
                        objItem.setImage(objJson.getString("channel_thumbnail"));
                        //Stream
                        List<com.lorrovia.item.ItemStream> itemStreamList = new ArrayList<>();
                        // A JSON null stream_list comes back from getString as the text "null".
                        // That case marks the channel as having no streams and moves on.
                        if (!objJson.getString("stream_list").equals("null")) {
                            JSONArray streamListArray = objJson.getJSONArray("stream_list");
                            // An empty stream array skips the channel, so the favourite can only
                            // play if its entry has at least one stream.
                            if (streamListArray.length() > 0) {
                                objItem.setStream(true);
                                for (int j = 0; j < streamListArray.length(); j++) {
                                    JSONObject currentStreamObject = streamListArray.getJSONObject(j);
                                    // Every stream entry needs all five keys. A missing key
                                    // throws, ends the search, and nothing plays.
                                    String streamId = currentStreamObject.getString("stream_id");
                                    String name = currentStreamObject.getString("name");
                                    String streamUrl = currentStreamObject.getString("stream_url");
                                    String token = currentStreamObject.getString("token");
                                    String agent = currentStreamObject.getString("agent");
                                    com.lorrovia.item.ItemStream itemStream = new com.lorrovia.item.ItemStream(streamId, name, streamUrl, token, agent);
                                    itemStreamList.add(itemStream);
                                }
                                objItem.setStreamList(itemStreamList);
                                // Both branches return, so only the channel in the search result
                                // with the favourite's id and a non-empty stream_list is used.
                                // Other channels are skipped, and if it has no streams the click
                                // does nothing.
                                if (objItem.isStream() && objItem.getId().equals(id)) {
                                    // Here the list has at least one entry. More than one stream
                                    // opens the chooser, and exactly one plays straight away.
                                    if (objItem.getStreamList().size() > 1) {
                                        // Prints the stream count to standard output.
                                        System.out.println(objItem.getStreamList().size());
                                        createDialog(objItem.getStreamList(), objItem.getChannelName());
                                        return;
                                    } else {
                                        playStream(objItem.getStreamList().get(0));
                                        return;
                                    }
                                }
                            }
                        } else {
                            objItem.setStream(false);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is printed to the log, and the tap ends with no feedback.
                    e.printStackTrace();
                }


            }

            // Network failures are ignored, so a failed search looks to the user like a tap that
            // did nothing.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView draws no rows instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Holds the views looked up once per inflated row. Binding uses only the item view, image,
     * text and textCategory.
     */
    class ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image, channelFavoriteImage;
        TextView text, textMenu, textCategory;
        LinearLayout lyt_parent;
        RatingView ratingView;

        ItemRowHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            image = itemView.findViewById(R.id.image);
            channelFavoriteImage = itemView.findViewById(R.id.channel_favorite);
            text = itemView.findViewById(R.id.text);
            textCategory = itemView.findViewById(R.id.textCategory);
            textMenu = itemView.findViewById(R.id.textViewOptions);
            lyt_parent = itemView.findViewById(R.id.rootLayout);
            ratingView = itemView.findViewById(R.id.ratingView);
        }
    }

    /**
     * Shows a dialog with no title bar that lists the stream names. Names are added in the same
     * order as streamList, so list position i is stream i. Picking one plays it and closes the
     * dialog. Cancelling the dialog plays nothing.
     */
    private void createDialog(final List<com.lorrovia.item.ItemStream> streamList, String channelName) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stream_dialog);
        TextView title = dialog.findViewById(R.id.stream_dialog_title);
        ListView listView = dialog.findViewById(R.id.stream_list_view);
        title.setText("We have got multiple keys for " + channelName + ". Please select one");
        List<String> stringList = new ArrayList<String>();
        for (int i = 0; i < streamList.size(); i++) {
            com.lorrovia.item.ItemStream itemStream = streamList.get(i);
            stringList.add(itemStream.getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, stringList);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // playStream only starts asynchronous work, so the dialog is dismissed right after
                // and does not wait for playback.
                playStream(streamList.get(i));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds an encrypted payload from the current Unix time in seconds and Constant.generator's
     * hash of it. Example: a clock of 123456789 ms gives timestamp "123456", and the text
     * "123456&" plus the hash is encrypted and hex-encoded. Only .m3u8 streams use the payload to
     * fetch a token suffix. Other URLs go straight to selectPlayer unchanged.
     */
    private void playStream(final com.lorrovia.item.ItemStream itemStream) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        String hash = Constant.generator(timestamp);
        ColumnQty secure = new ColumnQty();
        // If encryption throws, datasecure stays null and is still sent as the data field.
        String datasecure = null;
        try {
            datasecure = ColumnQty.bytesToHex(secure.encrypt(timestamp + "&" + hash));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (itemStream.getStreamUrl().endsWith(".m3u8")) {
            // The stream's token is an id, matched against each t_id in the token list below.
            final String token = itemStream.getToken();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("data", datasecure);
            // The first POST goes to the API URL and returns the token list.
            client.post(Constant.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String secureData = null;
                    // A fresh timestamp and payload are built when the reply arrives, so the
                    // second request carries its own time rather than the first request's.
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                    String hash = Constant.generator(timestamp);
                    String result = new String(responseBody);
                    ColumnQty secure = new ColumnQty();
                    try {
                        secureData = ColumnQty.bytesToHex(secure.encrypt(timestamp + "&" + hash));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject mainJson = new JSONObject(result);
                        JSONObject liveTv = mainJson.getJSONObject("LIVETV");
                        // In this reply LIVETV is an object holding token_list, unlike the search
                        // reply, where LIVETV is an array.
                        JSONArray jsonArray = liveTv.getJSONArray("token_list");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject objJson = jsonArray.getJSONObject(i);
                                // Each entry whose t_id equals the stream's token sends its own
                                // request, and each reply leads to its own selectPlayer call.
                                if (token.equals(objJson.getString("t_id"))) {
                                    final String token_link = objJson.getString("token_link");
                                    AsyncHttpClient client1 = new AsyncHttpClient();
                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("data", secureData);
                                    // The second POST goes to the token_link taken from the reply,
                                    // not to the API URL.
                                    client1.post(token_link, requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String result = new String(responseBody);
                                            String url = itemStream.getStreamUrl();
                                            StringBuilder builder = new StringBuilder(result);
                                            // Strip the padding characters at fixed offsets counted from the end
                                            int count = 0;
                                            // Walking from the last index down means each deletion
                                            // only shifts characters that have already been
                                            // visited. Earlier indices stay valid. Example: a
                                            // 60-character reply loses the characters at indices
                                            // 49, 37, 25, 13 and 1. A 20-character reply loses
                                            // only index 9. A reply of 10 characters or fewer is
                                            // left unchanged.
                                            for (int i = result.length() - 1; i >= 0; i--) {
                                                if (count == 10 || count == 22 || count == 34 || count == 46 || count == 58) {
                                                    builder.deleteCharAt(i);
                                                }
                                                count++;
                                            }
                                            result = builder.toString();
                                            // The cleaned response is appended to the stream URL
                                            // in a copy that goes to the player, so a second
                                            // matching token entry starts from the same URL.
                                            url = url + result;
                                            selectPlayer(itemStream.withStreamUrl(url));
                                            // Prints the full URL, with the appended suffix, to
                                            // standard output.
                                            System.out.println("Stream url m3u8" + url);
                                        }

                                        // A failed token request is ignored, and no player starts.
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

                // A failed token-list request is ignored, and no player starts.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } else {
            // Non-m3u8 URLs go straight to player choice with no token step.
            selectPlayer(itemStream);
        }

    }

    /**
     * Reads the saved player index, which is stored as a string under key_default_player with "-1"
     * as the default. "-1" means nothing is saved, so a chooser dialog is shown. Any other value
     * is parsed and passed straight to startPlayer.
     */
    private void selectPlayer(final com.lorrovia.item.ItemStream itemStream) {
        String player;
        try {
            player = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.key_default_player), "-1");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        if (player.equals("-1")) {
            // A one-element array lets the anonymous listeners update the choice while capturing
            // only a final local. -1 means no player has been tapped yet.
            final int[] selectedPlayer = {-1};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Choose Player");
            View alertView = View.inflate(mContext, R.layout.mediaplayerchoseralert, null);
            final ImageView ivMx = alertView.findViewById(R.id.mxplayer);
            final ImageView ivVitamo = alertView.findViewById(R.id.vitamo);
            final ImageView ivXMTV = alertView.findViewById(R.id.xmpplayer);
            final ImageView bubbleUpnp = alertView.findViewById(R.id.bubbleupnpplayer);
            final ImageView localcast = alertView.findViewById(R.id.localcastplayer);
            final ImageView lua = alertView.findViewById(R.id.lua);
            final ImageView webcast = alertView.findViewById(R.id.webcastplayer);
            final ImageView videoplayer = alertView.findViewById(R.id.videoplayer);
            final ImageView androidPlayer = alertView.findViewById(R.id.android);
            // One listener serves all nine images. Each case shades the tapped image light grey,
            // clears the other eight, and records an index. The cases assign 0 through 8 in the
            // order written, and these match startPlayer's branches.
            View.OnClickListener playerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.vitamo:
                            ivVitamo.setBackgroundColor(Color.LTGRAY);
                            videoplayer.setBackgroundColor(Color.TRANSPARENT);
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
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
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 1;
                            break;
                        case R.id.android:
                            androidPlayer.setBackgroundColor(Color.LTGRAY);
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
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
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
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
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
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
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
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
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
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
                            selectedPlayer[0] = 7;
                            break;
                        case R.id.bubbleupnpplayer:
                            bubbleUpnp.setBackgroundColor(Color.LTGRAY);
                            ivMx.setBackgroundColor(Color.TRANSPARENT);
                            lua.setBackgroundColor(Color.TRANSPARENT);
                            androidPlayer.setBackgroundColor(Color.TRANSPARENT);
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
            // Every image must get the shared listener, or tapping it would neither highlight it
            // nor set an index.
            ivVitamo.setOnClickListener(playerClickListener);
            videoplayer.setOnClickListener(playerClickListener);
            androidPlayer.setOnClickListener(playerClickListener);
            ivMx.setOnClickListener(playerClickListener);
            ivXMTV.setOnClickListener(playerClickListener);
            lua.setOnClickListener(playerClickListener);
            localcast.setOnClickListener(playerClickListener);
            webcast.setOnClickListener(playerClickListener);
            bubbleUpnp.setOnClickListener(playerClickListener);
            builder.setView(alertView).setPositiveButton("Always", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startPlayer(selectedPlayer[0], itemStream);
                }
            }).setNegativeButton("Just Once", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startPlayer(selectedPlayer[0], itemStream);
                }
            });
            final AlertDialog alertDialog = builder.create();
            // Replace the default button handlers so the dialog stays open until a player is picked
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button btnAlways = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnJustOnce = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnAlways.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With no player tapped, a toast asks for one and the dialog stays
                            // open.
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                // The index is saved as a string, so later calls to selectPlayer
                                // skip the dialog and parse it back. apply writes the preference
                                // asynchronously.
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(mContext.getString(R.string.key_default_player), String.valueOf(selectedPlayer[0])).apply();
                                Toast.makeText(mContext, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                                startPlayer(selectedPlayer[0], itemStream);
                                alertDialog.dismiss();
                            }
                        }
                    });
                    btnJustOnce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                // Just Once plays without saving anything, so the next tap asks
                                // again.
                                startPlayer(selectedPlayer[0], itemStream);
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            // If show throws, the exception is printed and no player starts.
            try{
                alertDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            // The saved value must be a decimal integer. parseInt throws NumberFormatException on
            // anything else, and nothing here catches it.
            startPlayer(Integer.parseInt(player), itemStream);
        }
    }

    /**
     * Maps an index to a player. Indices 0 and 2 open in-app activities, passing the URL as the
     * "videoUrl" extra. The other indices ask PlayerManager whether that external app is present,
     * then play through it or call its install routine. Any value other than 0 to 7 falls through
     * to the last branch. Branches 3, 6 and 8 also pass the stream's agent and token, branch 4
     * passes only the agent, and branches 1, 5 and 7 pass just the name and URL.
     */
    private void startPlayer(int selectedPlayer, com.lorrovia.item.ItemStream selectedStream) {
        if (selectedPlayer == 0) {
            Intent intent = new Intent(mContext, TVPlayActivity.class);
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);
        } else if (selectedPlayer == 1) {
            if (PlayerManager.isXVideoPlayerAvailable(mContext)) {
                PlayerManager.XVideoPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                PlayerManager.installXVideoPlayer(mContext);
            }
        } else if (selectedPlayer == 2) {
            Intent intent = new Intent(mContext, VideoPlayActivity.class);
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);
        } else if (selectedPlayer == 3) {
            // This branch checks by package name through isPackageInstalled instead of a dedicated
            // availability method.
            if (PlayerManager.isPackageInstalled(mContext, PlayerManager.getMXPlayerPackage(mContext))) {
                PlayerManager.MXPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                PlayerManager.installMXPlayer(mContext);
            }
        } else if (selectedPlayer == 4) {
            if (PlayerManager.isXMTVPlayerAvailable(mContext)) {
                PlayerManager.XMTVPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent());
            } else {
                PlayerManager.installXMTV(mContext);
            }
        } else if (selectedPlayer == 5) {
            if (PlayerManager.isLuaAvailable(mContext)) {
                PlayerManager.luaPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                PlayerManager.installLuaPlayer(mContext);
            }
        } else if (selectedPlayer == 6) {
            if (PlayerManager.isWebVideoCastAvailable(mContext)) {
                PlayerManager.WebVideoCastPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                PlayerManager.installWebVideoCast(mContext);
            }
        } else if (selectedPlayer == 7) {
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
     * Maps a URL's ending to a MIME type. Example: "a.mp4" gives "videos/mp4", while "a.m3u8" and
     * anything else, such as "a.ts", give "application/x-mpegurl".
     */
    private String getType(String url) {
        if (url.endsWith(".mp4"))
            return "videos/mp4";
        else if (url.endsWith(".m3u8")) {
            return "application/x-mpegurl";
        } else {
            return "application/x-mpegurl";
        }
    }

    private void getStreamUrl() {

    }
}
