/*
 * GetDashRequest is the only entry point. It issues a GET to the given URL and routes the parsed
 * answer, whether array or object, to the same callback, so the dashboard tells the two apart by
 * type. The Context given to the constructor must be the DashboardActivity, since every handler
 * casts it.
 */
package com.galronia.PSBDAPI;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.galronia.Dashboard.DashboardActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the app's own dashboard feeds (posts, videos, news). Like PSNAPI, it hands each
 * answer to the dashboard's onRequestComplete under the action it was asked for. Unlike PSNAPI,
 * it also calls it with null as the data when the request fails, so the tile's progress bar is
 * hidden either way.
 */
public class PSBDWebService {

    Context mContext;

    public PSBDWebService(Context c) {
        mContext = c;
    }

    public void GetDashRequest(final String action, String url) {
        // false leaves the default socket factory in place; 80 and 443 are the ports used for http
        // and https.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jArray) {
                ((DashboardActivity) mContext).onRequestComplete(action, jArray);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jObject) {
                ((DashboardActivity) mContext).onRequestComplete(action, jObject);
            }

            // Every failure of this handler ends here: an error status, no connection, or an
            // answer that is not JSON.
            @Override
            public void onFailure(Throwable error) {
                // Logs before the callback, so the action that failed shows in the output.
                System.out.println("Failure " + action + ": " + error);
                ((DashboardActivity) mContext).onRequestComplete(action, null);
            }
        });
    }
}
