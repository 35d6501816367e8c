/*
 * Shows a channel that is passed in by intent extras and posts the user's report about it to the
 * API. The channel id is read once in onCreate and captured by the send button's listener, and
 * each tap posts the text that is in the field at that moment as a form with "channel_report" and
 * "report_text". On success the activity shows a thank-you toast and closes. On failure it shows a
 * toast and stays open with the text kept, so the user can tap again.
 */
package com.lorrovia.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrovia.R;
import com.lorrovia.util.Constant;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

/**
 * Shows the channel of the extras "Id", "cName", "cCategory" and "cImage", and sends the report
 * that the user types about it to the API server.
 */
public class ReportChannelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_channel);
        Intent intent = getIntent();
        // Captured by the lambda below, so every send uses the id this activity was started with.
        final String channelId = intent.getStringExtra("Id");
        ((TextView) findViewById(R.id.report_channel_name)).setText(intent.getStringExtra("cName"));
        ((TextView) findViewById(R.id.report_channel_category)).setText(intent.getStringExtra("cCategory"));
        // Picasso loads the image in the background and shows the placeholder until it arrives.
        Picasso.get()
                .load(intent.getStringExtra("cImage"))
                .placeholder(R.drawable.placeholder)
                .into((ImageView) findViewById(R.id.report_channel_image));
        final EditText reportText = findViewById(R.id.report_text);
        // The text is read at tap time, so an edit after a failed send goes out on the next tap.
        findViewById(R.id.report_send).setOnClickListener(v -> sendReport(channelId, reportText.getText().toString()));
    }

    private void sendReport(String channelId, String report) {
        RequestParams params = new RequestParams();
        params.put("channel_report", channelId);
        params.put("report_text", report);
        // Sent as a POST, so the report text travels in the request body. The handler is made on
        // the main thread, so the toast and finish can be called directly in its callbacks.
        new AsyncHttpClient().post(Constant.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Toast.makeText(ReportChannelActivity.this, "Thanks, your report was sent", Toast.LENGTH_SHORT).show();
                // The activity closes only after the server has answered with success.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ReportChannelActivity.this, "The report could not be sent", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
