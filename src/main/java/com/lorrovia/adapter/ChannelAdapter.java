/*
 * Binds a list of ItemChannel entries into RecyclerView rows, and turns a tap on a row into
 * playback. A tap shows an interstitial ad. It then either opens a dialog to pick among several
 * streams or sends the only stream straight to playStream. For URLs ending in ".m3u8", playStream
 * posts an encrypted timestamp token to the API, finds the matching token link, posts again and
 * appends the trimmed reply to the URL; other streams pass through unchanged. selectPlayer uses
 * the saved player preference or asks the user, and startPlayer opens an in-app activity or an
 * external player through PlayerManager. Each row's options menu adds or removes the channel in
 * DatabaseHelper favourites or opens the report screen.
 */
package com.lorrovia.adapter;

import android.app.Activity;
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
import android.util.TypedValue;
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

import com.applovin.sdk.AppLovinAd;
import com.lorrovia.R;
import com.lorrovia.db.DatabaseHelper;
import com.lorrovia.item.ItemChannel;
import com.lorrovia.item.ItemStream;
import com.lorrovia.live.PlayerManager;
import com.lorrovia.live.ReportChannelActivity;
import com.lorrovia.live.TVPlayActivity;
import com.lorrovia.live.VideoPlayActivity;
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

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ItemRowHolder> {

    /**
     * Layout resource id that onCreateViewHolder inflates for every row, so the caller decides how
     * the rows look.
     */
    private int rowLayout;
    /**
     * Used for inflating dialogs, starting activities, reading and writing default shared
     * preferences, and showing toasts.
     */
    private Context mContext;
    Activity mActivity;
    /**
     * The caller's list is held by reference and read on every bind; getItemCount treats null as
     * an empty list.
     */
    private ArrayList<ItemChannel> dataList;
    /**
     * One helper per adapter; it is queried for favourites on every bind and on every options-menu
     * open.
     */
    private DatabaseHelper databaseHelper;
    int selectedPosition = -1;
    int focusedItem = 0;


    /**
     * The DatabaseHelper is created here from the given context, so the context must already be
     * usable when the adapter is built.
     */
    public ChannelAdapter(Context context, ArrayList<ItemChannel> dataList, int rowLayout) {
        this.dataList = dataList;
        this.mContext = context;
        this.rowLayout = rowLayout;
        databaseHelper = new DatabaseHelper(mContext);
    }

    @Override
    @NonNull
    public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; passing
        // the parent still lets the row's layout params resolve against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ItemRowHolder(v);
    }

    private AppLovinAd loadedAd;
    /**
     * The row whose position equals this value is drawn as selected in onBindViewHolder; it starts
     * at the first row.
     */
    private int selectedItem = 0;

    @Override
    public void onBindViewHolder(@NonNull ItemRowHolder holder, int position) {
        // Selection is set both ways on every bind because a recycled holder keeps the selected
        // state of the row it showed before.
        if (selectedItem == position)
            holder.itemView.setSelected(true);
        else {
            holder.itemView.setSelected(false);
        }

        final ItemChannel singleItem = dataList.get(position);
        holder.text.setText(singleItem.getChannelName());
        holder.textCategory.setText(singleItem.getChannelCategory());
        // Picasso loads the channel image asynchronously and shows the placeholder drawable until
        // the image arrives.
        Picasso.get()
                .load(singleItem.getImage())
                .placeholder(R.drawable.placeholder)
                .into(holder.image);

        // The listener is set again on each bind so it captures this position's singleItem;
        // otherwise a recycled holder would still play the channel it showed before.
        holder.itemView.setOnClickListener(v -> {
            // While Global.view_flag is 1, a tap is ignored before any ad or playback work starts.
            if (Global.view_flag == 1)
                return;

            // The interstitial is requested on every accepted tap, before the stream choice or any
            // network request.
            PopUpAds.ShowInterstitialAds(mContext);

            if (singleItem.isStream()) {
                // With more than one stream the user picks one in a dialog; otherwise the first
                // entry is played directly, so a stream channel is expected to carry at least one
                // ItemStream.
                if (singleItem.getStreamList().size() > 1) {
                    createDialog(singleItem.getStreamList(), singleItem.getChannelName());
                } else {
                    playStream(singleItem.getStreamList().get(0));
                }
            } else {
                System.out.println("we have to implemetsn");
            }
        });

        // The name's text size follows its line count: two lines use the small dimension and one
        // line the medium one, while any other count keeps whatever size the recycled view last
        // had. getDimension returns pixels, hence COMPLEX_UNIT_PX.
        if (holder.text.getLineCount() == 2) {
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.bvp_text_size_small));
        } else if (holder.text.getLineCount() == 1) {
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.bvp_text_size_medium));
        }

        // The whole favourites list is read from the database for each bound row, so the cost
        // grows with the number of favourites times the number of binds.
        ArrayList<ItemChannel> list = databaseHelper.getChannelFavorite();

        // Hidden first because a recycled holder may still show the favourite mark of a different
        // channel.
        holder.channelFavoriteImage.setVisibility(View.GONE);

        // Linear scan that compares ids as strings; several equal ids just set the mark visible
        // again, with the same result.
        if (list.size() > 0) {
            for (int ii = 0; ii < list.size(); ii++) {
                String id = list.get(ii).getId();
                if (id.equals(singleItem.getId())) {
                    holder.channelFavoriteImage.setVisibility(View.VISIBLE);
                }
            }
        }

        holder.textMenu.setOnClickListener(v -> {

            // The popup is anchored to the row's options text view and built from options_menu.
            PopupMenu popup = new PopupMenu(mContext, holder.textMenu);
            popup.inflate(R.menu.options_menu);

            Menu popupMenu = popup.getMenu();

            // Exactly one of the add and remove entries stays visible, chosen by whether the
            // database already holds this channel id; the report entry is always shown.
            if (databaseHelper.getChannelFavouriteById(singleItem.getId())) {
                popupMenu.findItem(R.id.option_add_favourite).setVisible(false);
            } else {
                popupMenu.findItem(R.id.option_remove_favourite).setVisible(false);
            }
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.option_add_favourite:
                        ContentValues fav = new ContentValues();
                        fav.put("id", singleItem.getId());
                        fav.put("title", singleItem.getChannelName());
                        fav.put("image", singleItem.getImage());
                        fav.put("category", singleItem.getChannelCategory());
                        fav.put("stream_url", singleItem.getChannelUrl());
                        databaseHelper.addFavourite("channel", fav, null);
                        // The favourite mark on this row is not refreshed here, because no notify
                        // call is made; it changes on the next bind of this row.
                        Toast.makeText(mContext, mContext.getString(R.string.favourite_add), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.option_remove_favourite:
                        databaseHelper.removeChannelFavouriteById(singleItem.getId());
                        Toast.makeText(mContext, mContext.getString(R.string.favourite_remove), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.option_report:
                        // The report screen receives the channel's id, name, category and image
                        // under the keys "Id", "cName", "cCategory" and "cImage", so
                        // ReportChannelActivity must read the same keys.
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
                // Every item, handled or not, returns false, so the click is reported as not
                // consumed.
                return false;
            });
            popup.show();
        });

    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of throwing.
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Holds one row's views, looked up once when the row is inflated, so onBindViewHolder only
     * sets values and listeners.
     */
    class ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image, channelFavoriteImage;
        TextView text, textCategory, textMenu;
        LinearLayout lyt_parent;

        ItemRowHolder(View itemView) {
            super(itemView);
            // Made clickable so the item view takes the tap listener set in onBindViewHolder and
            // can show its selected state.
            itemView.setClickable(true);
            image = itemView.findViewById(R.id.image);
            channelFavoriteImage = itemView.findViewById(R.id.channel_favorite);
            text = itemView.findViewById(R.id.text);
            textCategory = itemView.findViewById(R.id.textCategory);
            textMenu = itemView.findViewById(R.id.textViewOptions);
            lyt_parent = itemView.findViewById(R.id.rootLayout);

        }

    }

    /**
     * Lists the stream names in the same order as streamList, so the clicked position i maps
     * straight back to streamList.get(i). The dialog is dismissed right after playStream returns.
     * For ".m3u8" streams that happens before any network reply, so the player may open after the
     * dialog has gone.
     */
    private void createDialog(final List<ItemStream> streamList, String channelName) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stream_dialog);
        TextView title = dialog.findViewById(R.id.stream_dialog_title);
        ListView listView = dialog.findViewById(R.id.stream_list_view);
        // The title names the channel so the user knows which channel's streams are listed.
        title.setText("We have got multiple keys for " + channelName + ". Please select one");
        List<String> stringList = new ArrayList<>();
        // Only the names are copied for display; the ItemStream objects stay in streamList for the
        // click handler to use.
        for (int i = 0; i < streamList.size(); i++) {
            ItemStream itemStream = streamList.get(i);
            stringList.add(itemStream.getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                mContext,
                android.R.layout.simple_list_item_1,
                stringList);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                playStream(streamList.get(i));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The timestamp is the current time in whole seconds as a decimal string; for example, 1234567
     * ms gives "1234". Constant.generator makes a token from it. The string "timestamp&token" is
     * encrypted with ColumnQty and hex-encoded into datasecure. If encryption throws, the trace is
     * printed and datasecure stays null, yet the request below is still sent.
     */
    private void playStream(final ItemStream itemStream) {

        String timestamp = System.currentTimeMillis() / 1000 + "";
        String token = Constant.generator(timestamp);
        ColumnQty secure = new ColumnQty();
        String datasecure = null;
        try {
            datasecure = ColumnQty.bytesToHex(secure.encrypt(timestamp + "&" + token));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only URLs ending exactly in ".m3u8" go through the token exchange; the check is
        // case-sensitive, and any other URL, such as one ending in ".mp4", goes to selectPlayer
        // unchanged.
        if (itemStream.getStreamUrl().endsWith(".m3u8")) {

            // The stream's token id is matched against each "t_id" in the API reply to find which
            // token link to call.
            String t_id = itemStream.getToken();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("data", datasecure);

            // The first POST sends the encrypted value in the "data" form field to
            // Constant.API_URL. The AsyncHttpResponseHandler callbacks are by default delivered on
            // the thread that made the call, here the UI thread, which lets the later dialogs and
            // activities start from them.
            client.post(Constant.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // A new timestamp, token and datasecure are built for the second request, so
                    // it carries the time it is actually sent rather than the time of the tap.
                    String timestamp = System.currentTimeMillis() / 1000 + "";
                    String token = Constant.generator(timestamp);

                    // The reply bytes are decoded with the platform default charset before JSON
                    // parsing.
                    String result = new String(responseBody);

                    ColumnQty secure = new ColumnQty();

                    String datasecure = null;
                    try {
                        datasecure = ColumnQty.bytesToHex(secure.encrypt(timestamp + "&" + token));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The reply is expected as an object whose "LIVETV" object holds a
                        // "token_list" array of entries with "t_id" and "token_link". Any missing
                        // key throws JSONException, which is caught below, and nothing plays.
                        JSONObject mainJson = new JSONObject(result);
                        JSONObject liveTv = mainJson.getJSONObject("LIVETV");
                        JSONArray array = liveTv.getJSONArray("token_list");

                        if (array.length() > 0) {
                            // Every entry whose t_id matches starts its own request, so duplicate
                            // ids in the list would each end in a separate player launch.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject objJson = array.getJSONObject(i);
                                if (t_id.equals(objJson.getString("t_id"))) {
                                    String token_link = objJson.getString("token_link");
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    RequestParams params = new RequestParams();
                                    params.put("data", datasecure);


                                    // The second POST goes to the matched token_link with the
                                    // freshly encrypted data; its reply supplies the text appended
                                    // to the stream URL.
                                    client.post(token_link, params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // The reply is decoded with the platform default
                                            // charset, and the characters are then removed from it
                                            // at fixed distances from its end.
                                            String result = new String(responseBody);

                                            String url = itemStream.getStreamUrl();
                                            StringBuilder resultBuilder = new StringBuilder(result);

                                            // count is the distance from the end of the reply: the
                                            // last character has count 0, the one before it 1, and
                                            // so on.
                                            int count = 0;

                                            // Drop the characters at fixed positions counted from the end
                                            for (int i = result.length() - 1; i >= 0; i--) {
                                                // Removed characters sit at index length-11,
                                                // length-23, length-35, length-47 and length-59. For
                                                // a 30-character reply, count 10 falls on i=19 and
                                                // count 22 on i=7, so two characters go and 28
                                                // remain; count 34 needs at least 35 characters.
                                                // Walking from the end means each deletion only
                                                // shifts characters already visited, so the indices
                                                // still to come stay valid.
                                                if (count == 10 || count == 22 || count == 34 || count == 46 || count == 58) {
                                                    resultBuilder.deleteCharAt(i);
                                                }
                                                count++;
                                            }

                                            result = resultBuilder.toString();

                                            // The cleaned response is appended to the stream's own
                                            // URL in a copy that goes to the player, so the list's
                                            // ItemStream keeps its ".m3u8" URL for the next play.
                                            selectPlayer(itemStream.withStreamUrl(url + result));

                                        }

                                        // A failed token-link request is silently dropped: no
                                        // message is shown and no player opens.
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                        }
                                    });
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // A malformed API reply is only printed, so the tap ends with no playback
                        // and no message.
                        e.printStackTrace();
                    }

                }

                // A failed first request is also dropped without any message to the user.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });

        } else {
            // Streams that are not ".m3u8" need no token and go straight to player selection.
            selectPlayer(itemStream);
        }
    }

    /**
     * Reads the saved player id from default shared preferences, with "-1" meaning no choice has
     * been saved. With no choice it builds a dialog of player icons; otherwise it calls
     * startPlayer with the stored number. A NullPointerException while reading the preference is
     * printed and the method returns without playing.
     */
    private void selectPlayer(ItemStream itemStream) {
        String player = "-1";
        try {
            player = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.key_default_player), "-1");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        if (player.equals("-1")) {
            // A one-element array lets the anonymous listeners below record the choice, since they
            // can only capture effectively final locals. The value -1 means nothing has been
            // picked yet.
            final int[] selectedPlayer = {-1};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Choose Player");
            // Inflated with a null root because the AlertDialog supplies the parent once setView
            // is called.
            final View alertView = View.inflate(mContext, R.layout.mediaplayerchoseralert, null);
            ImageView ivMx = alertView.findViewById(R.id.mxplayer);
            ImageView ivVitamo = alertView.findViewById(R.id.vitamo);
            ImageView ivXMTV = alertView.findViewById(R.id.xmpplayer);
            ImageView bubbleUpnp = alertView.findViewById(R.id.bubbleupnpplayer);
            ImageView localcast = alertView.findViewById(R.id.localcastplayer);
            ImageView lua = alertView.findViewById(R.id.lua);
            ImageView webcast = alertView.findViewById(R.id.webcastplayer);
            ImageView videoplayer = alertView.findViewById(R.id.videoplayer);
            ImageView android = alertView.findViewById(R.id.android);

            View.OnClickListener playerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each case highlights the tapped icon in light grey and clears the other
                    // eight, so only one icon looks chosen. It then records a number from 0 to 8,
                    // and each number must match the branch of the same number in startPlayer.
                    switch (view.getId()) {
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

            // These DialogInterface listeners are replaced in onShow by plain view listeners.
            // Because of that, a button click with nothing picked can show a toast while the
            // dialog stays open, where a dialog button would dismiss it. The positive button saves
            // the choice and the negative "PLAY" button plays once.
            builder.setView(alertView)
                    .setPositiveButton(" ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startPlayer(selectedPlayer[0], itemStream);
                        }
                    })
                    .setNegativeButton("PLAY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startPlayer(selectedPlayer[0], itemStream);
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            // The dialog's buttons exist only after it is shown, so they are looked up and rewired
            // in the show listener.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button btnAlways = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button btnJustOnce = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnAlways.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // With no icon picked, a toast is shown and the dialog stays open for
                            // another try.
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                // The id is saved as a string because the read above uses
                                // getString and parseInt. From then on this dialog is skipped and
                                // playback starts directly until the preference changes.
                                PreferenceManager.getDefaultSharedPreferences(mContext)
                                        .edit().putString(
                                        mContext.getString(R.string.key_default_player),
                                        String.valueOf(selectedPlayer[0])).apply();

                                Toast.makeText(mContext, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                                // The player is started before the dialog is dismissed; both use
                                // the stream captured when selectPlayer was called.
                                startPlayer(selectedPlayer[0], itemStream);
                                alertDialog.dismiss();
                            }
                        }
                    });
                    btnJustOnce.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The same no-selection guard as the saving button, but the choice is
                            // used once and not stored.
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

            // If showing throws, for example when the context can no longer host a window, the
            // trace is printed and nothing plays.
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The stored value must be an integer string, or parseInt throws. Any number other
            // than 0 to 7 falls through to the last branch of startPlayer.
            startPlayer(Integer.parseInt(player), itemStream);
        }
    }

    /**
     * Maps a player number to a launch. Numbers 0 and 2 start in-app activities with the URL under
     * "videoUrl". Numbers 1 and 3 to 7 each check for an external app through PlayerManager, then
     * play the stream or offer to install it. Any other number, 8 included, takes the final
     * branch. Some external helpers also get the stream's agent and token.
     */
    private void startPlayer(int selectedPlayerId, ItemStream selectedStream) {
        if (selectedPlayerId == 0) {
            Intent intent = new Intent(mContext, TVPlayActivity.class);
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);
        } else if (selectedPlayerId == 1) {
            if (PlayerManager.isXVideoPlayerAvailable(mContext)) {
                PlayerManager.XVideoPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                PlayerManager.installXVideoPlayer(mContext);
            }
        } else if (selectedPlayerId == 2) {
            Intent intent = new Intent(mContext, VideoPlayActivity.class);
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);
        } else if (selectedPlayerId == 3) {
            if (PlayerManager.isPackageInstalled(mContext, PlayerManager.getMXPlayerPackage(mContext))) {
                PlayerManager.MXPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                PlayerManager.installMXPlayer(mContext);
            }
        } else if (selectedPlayerId == 4) {
            if (PlayerManager.isXMTVPlayerAvailable(mContext)) {
                PlayerManager.XMTVPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent());
            } else {
                PlayerManager.installXMTV(mContext);
            }
        } else if (selectedPlayerId == 5) {
            if (PlayerManager.isLuaAvailable(mContext)) {
                PlayerManager.luaPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                PlayerManager.installLuaPlayer(mContext);
            }
        } else if (selectedPlayerId == 6) {
            if (PlayerManager.isWebVideoCastAvailable(mContext)) {
                PlayerManager.WebVideoCastPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                PlayerManager.installWebVideoCast(mContext);
            }
        } else if (selectedPlayerId == 7) {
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
     * A URL ending in ".mp4" gives "videos/mp4", and every other URL, ".m3u8" included, gives
     * "application/x-mpegurl".
     */
    private String getType(String url) {
        if (url.endsWith(".mp4"))
            return "videos/mp4";
        else if (url.endsWith(".m3u8"))
            return "application/x-mpegurl";
        else
            return "application/x-mpegurl";
    }

    private void getStreamUrl() {}
}
