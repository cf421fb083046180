// Stand-in for basic-http-client's Android module (http-client-android is not served): AsyncHttpClient running each request on its own thread and answering on the main thread.
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

public class AndroidHttpClient extends AsyncHttpClient {

    public AndroidHttpClient(String baseUrl) {
        // Here each request gets a new Thread; the real client runs requests as AsyncTasks.
        super((client, callback) -> request -> new Thread(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                HttpResponse response = client.tryMany(request);
                main.post(() -> callback.onComplete(response));
            } catch (HttpRequestException e) {
                main.post(() -> callback.onError(e));
            }
        }).start(), baseUrl);
    }
}
