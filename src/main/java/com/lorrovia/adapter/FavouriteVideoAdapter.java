/*
 * Shows favourite videos as title-and-thumbnail rows in a RecyclerView and plays one of a video's
 * streams when its row is tapped. A tap runs searchVideos, which queries the API again by title
 * and keeps only the result whose id matches the favourite. When that result has more than one
 * stream, createDialog lets the user pick one; when it has exactly one, that stream goes straight
 * to playStream. playStream either passes the stream on unchanged or, for .m3u8 URLs, makes two
 * chained POST requests whose cleaned reply is appended to the URL. selectPlayer then takes the
 * saved player code or asks for one in a chooser dialog, and startPlayer launches the matching
 * activity or external player.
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
import com.lorrovia.item.ItemVideo;
import com.lorrovia.item.ItemVodStream;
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

public class FavouriteVideoAdapter extends RecyclerView.Adapter<FavouriteVideoAdapter.ItemRowHolder> {

    /**
     * Favourites shown by the adapter. This stays null until addVideoFavouriteList is called, and
     * getItemCount treats null as an empty list.
     */
    private ArrayList<ItemVideo> dataList;
    /**
     * Layout resource inflated for each row. It must contain views with the ids image, text and
     * rootLayout, because ItemRowHolder looks them up and onBindViewHolder uses them without null
     * checks.
     */
    private int rowLayout;
    /**
     * Context used for ads, Picasso-free UI work such as dialogs and toasts, shared preferences
     * and starting activities. Every dialog and player launch in this class depends on it.
     */
    private Context mContext;

    /**
     * No list is passed here, so rows appear only after addVideoFavouriteList has been called.
     */
    public FavouriteVideoAdapter(Context context, int rowLayout) {
        this.mContext = context;
        this.rowLayout = rowLayout;
    }

    @Override
    @NonNull
    public FavouriteVideoAdapter.ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. Passing the parent
        // still lets the row's layout params be resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new FavouriteVideoAdapter.ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FavouriteVideoAdapter.ItemRowHolder holder, int position) {
        // position comes from the RecyclerView and is always below getItemCount, so dataList is
        // non-null whenever this runs.
        final ItemVideo singleItem = dataList.get(position);

        holder.text.setText(singleItem.getVideoTitle());
        // The placeholder drawable is shown in the row's image while the thumbnail URL loads.
        Picasso.get()
                .load(singleItem.getVideoThumbnailB())
                .placeholder(R.drawable.placeholder)
                .into(holder.image);

        // The banner is placed into MainActivity.mAdViewLayout, a layout outside this row, and the
        // request is made each time any row is bound.
        BannerAds.ShowBannerAds(mContext, MainActivity.mAdViewLayout);

        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interstitial call comes first and the search second. The streams that are
                // played come from the fresh search result matched by id, not from singleItem.
                PopUpAds.ShowInterstitialAds(mContext);

                searchVideos(singleItem.getVideoTitle(), singleItem.getId());
            }
        });

    }


    @Override
    public int getItemCount() {
        // Returns 0 while no list has been set, so an adapter attached before
        // addVideoFavouriteList shows no rows instead of throwing.
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Keeps a reference to the caller's list, not a copy. No change notification is sent here, so
     * an already attached RecyclerView redraws only after notifyDataSetChanged or a similar call.
     */
    public void addVideoFavouriteList(ArrayList<ItemVideo> dataList) {
        this.dataList = dataList;
    }

    /**
     * Holds the row views found once per inflated row, so binding does not search the view tree
     * again.
     */
    class ItemRowHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView text, textMenu, textCategory;
        RatingView ratingView;
        LinearLayout lyt_parent;

        ItemRowHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.text = itemView.findViewById(R.id.text);
            // The view with id rootLayout is the one that receives the tap listener in
            // onBindViewHolder.
            this.lyt_parent = itemView.findViewById(R.id.rootLayout);
        }
    }


    /**
     * The favourite is looked up again by its title, and a fresh stream list is taken from the
     * search result with its id. A failed request does nothing.
     */
    private void searchVideos(String search, String id) {

        // A new client is created for each search. The loopj handler posts its callbacks to the
        // looper of the calling thread, which is the UI thread here, so onSuccess can open a
        // dialog.
        AsyncHttpClient client = new AsyncHttpClient();
        System.out.println("Matches search");
        RequestParams params = new RequestParams();
        // The title is sent as the get_search_videos value on a GET to Constant.API_URL. The
        // search can return several videos, and the id passed alongside picks the right one.
        params.put("get_search_videos", search);

        client.get(Constant.API_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset before it is parsed as
                // JSON.
                final String result = new String(responseBody);
                try {
                    // A body that is not JSON, or any missing key below, throws JSONException. The
                    // catch at the end then stops the whole scan and nothing plays.
                    JSONObject obj = new JSONObject(result);

                    // Here LIVETV must be an array of video objects. The token reply in playStream
                    // uses LIVETV as an object instead.
                    JSONArray mainArray = obj.getJSONArray("LIVETV");

                    // Results are scanned in order. The one with the favourite's id is played if its
                    // stream list is not empty, and the method returns; other videos whose titles
                    // hold the same words are passed over. An empty LIVETV array plays nothing.
                    for (int i = 0; i < mainArray.length(); i++) {
                        JSONObject objJson = mainArray.getJSONObject(i);
                        // Each ItemVideo is built only to test its id and streams. It is not
                        // stored anywhere after the loop.
                        ItemVideo objItem = new ItemVideo();

                        // getString throws when a key is absent, so every result entry needs id,
                        // video_title, category_name and video_thumbnail, even though only the id
                        // and title are used for playing.
                        objItem.setId(objJson.getString("id"));
                        objItem.setVideoTitle(objJson.getString("video_title"));
                        objItem.setVideoCategory(objJson.getString("category_name"));
                        objItem.setVideoThumbnailB(objJson.getString("video_thumbnail"));


                        // A fresh list is made for each result, so streams from one video never
                        // mix into another.
                        List<ItemVodStream> itemStreamList=new ArrayList<>();

                        /****************Get Stream List****************/
                        if (!objJson.getString("stream_list").equals("null")) {
                            // A stream_list holding JSON null reads back through getString as the
                            // text "null", so the check above skips such entries. Any other value
                            // must be an array, or getJSONArray throws.
                            JSONArray streamListArray = objJson.getJSONArray("stream_list");
                            // An empty array leaves the entry without a stream list. Even if its
                            // id matches, nothing is played and the scan goes on.
                            if (streamListArray.length() > 0) {
                                objItem.setStream(true);
                                for (int j = 0; j < streamListArray.length(); j++) {
                                    JSONObject currentStreamObject = streamListArray.getJSONObject(j);
                                    // Every stream object needs all five keys. One missing key
                                    // ends the whole search through the JSONException catch.
                                    String streamId = currentStreamObject.getString("vod_stream_id");
                                    String name = currentStreamObject.getString("name");
                                    String streamUrl = currentStreamObject.getString("stream_url");
                                    String token = currentStreamObject.getString("token");
                                    String agent = currentStreamObject.getString("agent");

                                    itemStreamList.add(new ItemVodStream(streamId, name, streamUrl, token, agent));

                                }
                                // The list is attached to the item before the id check, so the
                                // branch below reads it back through getStreamList.
                                objItem.setStreamList(itemStreamList);

                                // isStream was set just above whenever this block is reached, so
                                // this branch runs here for the favourite's own id.
                                if (objItem.isStream() && objItem.getId().equals(id)) {

                                    // For example, two streams open the chooser dialog with the
                                    // video title in its message, while a single stream is played
                                    // at once without a dialog.
                                    if(objItem.getStreamList().size()>1){
                                        createDialog(objItem.getStreamList(),objItem.getVideoTitle());
                                    }else{
                                        playStream(objItem.getStreamList().get(0));
                                    }
                                    // only the favourite's own result is played
                                    return;

                                }
                            }

                        } else {
                            // Marks the entry as having no streams. Nothing reads it afterwards,
                            // so the loop simply moves to the next result.
                            objItem.setStream(false);
                        }
                    }

                } catch (JSONException e) {
                    // A malformed response is only logged. The user gets no message and no player
                    // starts.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Shows a title-less dialog that lists the stream names. Tapping a name plays that stream and
     * closes the dialog. The dialog is built on mContext, so that context must be able to host a
     * window.
     */
    private void createDialog(List<ItemVodStream> streamList,String title) {
        Dialog dialog = new Dialog(mContext);
        // The no-title feature has to be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stream_dialog);
        TextView textView = dialog.findViewById(R.id.stream_dialog_title);
        ListView streamListView = dialog.findViewById(R.id.stream_list_view);
        // The title is placed inside a fixed message, so a title of "News" reads "We have got
        // multiple keys for News. Please select one".
        textView.setText("We have got multiple keys for "+title+". Please select one");

        // Names are added in streamList order, so the position i passed to onItemClick indexes the
        // same stream in streamList.
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < streamList.size(); i++) {
            ItemVodStream itemStream = streamList.get(i);
            stringList.add(itemStream.getName());

        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, stringList);
        streamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // playStream is called before the dialog is dismissed. On the .m3u8 path it only
                // starts network requests, so the dialog closes without waiting for them.
                playStream(streamList.get(i));
                dialog.dismiss();
            }
        });
        streamListView.setAdapter(arrayAdapter);
        dialog.show();
    }

    /**
     * Prepares a stream for playing and hands it to selectPlayer. URLs ending in .m3u8 first need
     * a token from two chained POST requests, while any other URL goes to selectPlayer unchanged.
     */
    private void playStream(ItemVodStream itemStream) {
        String datasecure = null;
        // The time is taken in seconds, not milliseconds, because the division by 1000L drops the
        // millisecond part.
        String time = String.valueOf((System.currentTimeMillis() / 1000L));
        String hash = Constant.generator(time);

        ColumnQty columnQty = new ColumnQty();
        try {
            // The payload is the time, an "&", and the generated hash, encrypted by ColumnQty and
            // hex-encoded. If encrypt throws, datasecure stays null and the request below still
            // goes out with that value.
            datasecure = ColumnQty.bytesToHex(columnQty.encrypt(time + "&" + hash));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The match is exact and case-sensitive, so only URLs whose last five characters are
        // ".m3u8" take the token path. A URL with a query string after .m3u8 goes straight to
        // selectPlayer.
        if (itemStream.getStreamUrl().endsWith(".m3u8")) {
            // The stream's token is captured for the callback, where it is compared with the t_id
            // of each token_list entry.
            String token = itemStream.getToken();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("data", datasecure);
            // The first POST goes to API_URL with the data payload, and its reply lists where
            // tokens can be fetched.
            client.post(Constant.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A second payload is built when the first reply arrives, so the token request
                    // carries a timestamp taken at its own send time rather than the outer one.
                    String datasecure = null;
                    String time = String.valueOf((System.currentTimeMillis() / 1000L));
                    String hash = Constant.generator(time);

                    final String result = new String(responseBody);
                    ColumnQty columnQty = new ColumnQty();
                    try {
                        datasecure = ColumnQty.bytesToHex(columnQty.encrypt(time + "&" + hash));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {

                        JSONObject obj = new JSONObject(result);
                        // Here the reply must hold LIVETV as an object containing a token_list
                        // array. A different shape throws and is only logged.
                        JSONArray mainArray = obj.getJSONObject("LIVETV").getJSONArray("token_list");
                        if (mainArray.length() > 0) {
                            for (int i = 0; i < mainArray.length(); i++) {
                                JSONObject objJson = mainArray.getJSONObject(i);
                                // Only entries whose t_id equals the stream's token are used. The
                                // next request goes to that entry's token_link, not to API_URL.
                                if (token.equals(objJson.getString("t_id"))) {
                                    String token_link = objJson.getString("token_link");

                                    AsyncHttpClient client = new AsyncHttpClient();
                                    RequestParams params = new RequestParams();
                                    params.put("data", datasecure);
                                    // The second POST sends the fresh payload to the token link,
                                    // and its plain-text reply is the token to clean.
                                    client.post(token_link, params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            final String result = new String(responseBody);

                                            String url = itemStream.getStreamUrl();

                                            // strip filler characters at fixed offsets counted from the end
                                            StringBuilder builder = new StringBuilder(result);
                                            // number counts positions from the end of the reply.
                                            // For a 70-character reply, the characters at indexes
                                            // 59, 47, 35, 23 and 11 are removed, leaving 65. A
                                            // reply of 10 characters or fewer keeps every
                                            // character.
                                            int number = 0;
                                            // The walk goes from the end so that indexes stay
                                            // valid. Deleting at k only shifts characters after k,
                                            // and those have already been visited.
                                            for (int k = result.length() - 1; k >= 0; k--) {
                                                if (number == 10 || number == 22 || number == 34 || number == 46 || number == 58) {
                                                    builder.deleteCharAt(k);
                                                }
                                                number++;
                                            }
                                            String streamToken = builder.toString();

                                            // The cleaned response is appended to the stream URL
                                            // in a copy that goes to the player, so a second
                                            // matching token entry starts from the same URL.
                                            selectPlayer(itemStream.withStreamUrl(url + streamToken));
                                            // This is printed after selectPlayer returns. With no
                                            // saved player, the chooser dialog has only been shown
                                            // by then and has not yet been answered.
                                            System.out.println("Stream url m3u8" + url + streamToken);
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
            // Other URLs are passed on with their token and agent untouched. The players that use
            // them read them from the stream object in startPlayer.
            selectPlayer(itemStream);
        }

    }

    private void getStreamUrl() {


    }

    /**
     * Finds which player to use for the stream. A saved code is used at once; otherwise a chooser
     * dialog asks for one and only its Always button saves the choice.
     */
    private void selectPlayer(ItemVodStream itemStream) {
        String player = null;
        try {
            // The stored value is a player code kept as text. "-1" is both the default and the
            // sign that no player has been saved yet.
            player = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.key_default_player), "-1");

        } catch (NullPointerException e) {
            e.printStackTrace();
            // If the lookup throws NullPointerException, the method returns and nothing plays.
            return;
        }
        if (player.equals("-1")) {
            // A one-element array lets the anonymous listeners change the choice while the
            // captured variable stays final. -1 means nothing has been picked yet.
            final int[] selectedPlayer = {-1};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Choose Player");

            // The chooser layout must contain all nine image ids looked up below, because each of
            // them gets the shared listener.
            View playerChooserView = View.inflate(mContext, R.layout.mediaplayerchoseralert, null);
            final ImageView ivMx = playerChooserView.findViewById(R.id.mxplayer);
            final ImageView ivVitamo = playerChooserView.findViewById(R.id.vitamo);
            final ImageView ivXMTV = playerChooserView.findViewById(R.id.xmpplayer);
            final ImageView bubbleUpnp=playerChooserView.findViewById(R.id.bubbleupnpplayer);
            final ImageView localcast= playerChooserView.findViewById(R.id.localcastplayer);
            final ImageView lua= playerChooserView.findViewById(R.id.lua);
            final ImageView webcast=playerChooserView.findViewById(R.id.webcastplayer);
            final ImageView videoplayer= playerChooserView.findViewById(R.id.videoplayer);
            final ImageView android=playerChooserView.findViewById(R.id.android);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each case highlights the tapped icon in light gray, clears the other eight
                    // icons, and stores that icon's player code, from 0 to 8, in
                    // selectedPlayer[0]. A later tap replaces the earlier choice. startPlayer
                    // branches on the same codes.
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
                            //selected player is Bubbleupnp Player which is 8
                            selectedPlayer[0] = 8;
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

                    }
                }

            };

            // All nine icons share one listener, which tells them apart by view id.
            ivVitamo.setOnClickListener(onClickListener);
            videoplayer.setOnClickListener(onClickListener);
            android.setOnClickListener(onClickListener);
            ivMx.setOnClickListener(onClickListener);
            ivXMTV.setOnClickListener(onClickListener);
            lua.setOnClickListener(onClickListener);
            localcast.setOnClickListener(onClickListener);
            webcast.setOnClickListener(onClickListener);
            bubbleUpnp.setOnClickListener(onClickListener);



            //add buttons
            builder.setView(playerChooserView).
                    setPositiveButton("Always", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //play with selected player
                            startPlayer(selectedPlayer[0], itemStream);
                        }
                    }).
                    setNegativeButton("Just Once", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //play with selected player
                            startPlayer(selectedPlayer[0], itemStream);

                        }
                    });
            // getButton returns the dialog buttons only after the dialog is shown, which is why
            // they are replaced from the show listener below and not here.
            final AlertDialog alertDialog = builder.create();
            //onshow listener for taking action on alertdialog button click listener
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    //overriding the button of the alertdialog cz we need to disallow closing the dialog when user selects no detected player
                    Button yesAlways = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button justOnce = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    yesAlways.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // While no icon has been tapped, the code is still -1, so the toast
                            // appears and the dialog stays open.
                            if (selectedPlayer[0] == -1) {
                                //no player selected
                                //show  toast
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                // Only Always saves the code, as text, under the same key read
                                // above, so later plays skip the dialog. Just Once leaves the
                                // stored value as it was.
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(mContext.getString(R.string.key_default_player), String.valueOf(selectedPlayer[0])).apply();
                                Toast.makeText(mContext, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                                //play the video
                                startPlayer(selectedPlayer[0], itemStream);
                                //dismiss dialog
                                alertDialog.dismiss();

                            }
                        }
                    });
                    justOnce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedPlayer[0] == -1) {
                                //no player selected
                                //show  toast
                                Toast.makeText(mContext, "Please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                //play video
                                startPlayer(selectedPlayer[0], itemStream);
                                //dismissdialog
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });


            try {
                // If showing the dialog throws, the exception is logged and no player starts.
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            //play video with preferred player
            startPlayer(Integer.parseInt(player), itemStream);

        }
    }

    /**
     * Launches the stream with the player given by its code. Codes 0 and 2 open activities of this
     * app with the URL in a videoUrl extra. Codes 1 and 3 to 7 hand the stream to PlayerManager
     * when that player is available and offer an install otherwise. Any other value takes the
     * final branch.
     */
    private void startPlayer(int selectedPlayer, ItemVodStream selectedStream) {
        if (selectedPlayer == 0) {
            // vitamio
            Intent intent = new Intent(mContext, TVPlayActivity.class);
            // This activity receives only the URL. The stream's name, agent and token are not
            // passed.
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);
        } else if (selectedPlayer == 1) {
            // xvideo
            if (PlayerManager.isXVideoPlayerAvailable(mContext)) {
                //xvideo is installed
                PlayerManager.XVideoPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl());
            } else {
                //xvideo is not installed
                //prompt to install
                PlayerManager.installXVideoPlayer(mContext);
            }

        } else if (selectedPlayer == 2) {
            // androidplayer playing with our video player activity
            //play video
            Intent intent = new Intent(mContext, VideoPlayActivity.class);
            // This uses the same videoUrl extra as code 0 but opens VideoPlayActivity instead.
            intent.putExtra("videoUrl", selectedStream.getStreamUrl());
            mContext.startActivity(intent);

        } else if (selectedPlayer == 3) {
            // Whichever MX Player is Enabled,MX Player, MX Player Pro or MX Player Beta
            if (PlayerManager.isPackageInstalled(mContext, PlayerManager.getMXPlayerPackage(mContext))) {
                //mx player is installed
                PlayerManager.MXPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent(), selectedStream.getToken());
            } else {
                //mx player is not installed
                //prompt to install
                PlayerManager.installMXPlayer(mContext);
            }

        } else if (selectedPlayer == 4) {
            // xmtv player play
            if (PlayerManager.isXMTVPlayerAvailable(mContext)) {
                //xmtv player is installed
                PlayerManager.XMTVPlayerPlayUri(mContext, selectedStream.getName(), selectedStream.getStreamUrl(), selectedStream.getAgent());
            } else {
                //xmtv player is not installed
                //prompt to install
                PlayerManager.installXMTV(mContext);
            }

        }else if(selectedPlayer==5){
            // lua player
            if(PlayerManager.isLuaAvailable(mContext)){
                //Lua player is available
                PlayerManager.luaPlayerPlayUri(mContext,selectedStream.getName(),selectedStream.getStreamUrl());
            }else {
                //lua is not installed
                //promt to install
                PlayerManager.installLuaPlayer(mContext);
            }

        }else if(selectedPlayer==6){
            //webvideoCast player
            if(PlayerManager.isWebVideoCastAvailable(mContext)){
                //web video cast is available
                PlayerManager.WebVideoCastPlayUri(mContext,selectedStream.getName(),selectedStream.getStreamUrl(),selectedStream.getAgent(), selectedStream.getToken());
            }else {
                //web video cast is not installed
                //promt to install
                PlayerManager.installWebVideoCast(mContext);
            }

        }else if(selectedPlayer==7){
            //localcast player play
            if(PlayerManager.isLocalcastPlayerAvailable(mContext)){
                // This branch passes only the name and URL, unlike the branches for codes 3, 6 and
                // 8, which also pass the agent and token.
                PlayerManager.LocalcastPlayerPlayUri(mContext,selectedStream.getName(),selectedStream.getStreamUrl());
            }else {
                PlayerManager.installLocalcast(mContext);
            }
        }else{
            //bubbleupnp player play
            if(PlayerManager.isBubbleUpnpAvailable(mContext)){
                // This branch is reached for code 8 and for any code not matched above, such as a
                // saved value outside 0 to 8.
                PlayerManager.BubbleUpnpPlayUri(mContext,selectedStream.getName(),selectedStream.getStreamUrl(),selectedStream.getAgent(),selectedStream.getToken());

            }else {
                PlayerManager.installBubbleUpnp(mContext);
            }
        }

    }

    private String getType(String url) {
        if (url.endsWith(".mp4")) {
            return "videos/mp4";
        } else if (url.endsWith(".m3u8")) {
            return "application/x-mpegurl";
        } else {
            return "application/x-mpegurl";

        }
    }
}
