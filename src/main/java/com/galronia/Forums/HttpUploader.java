/*
 * Runs the upload off the main thread as an AsyncTask. doInBackground builds the single multipart
 * part by hand: boundary and part headers, then the bitmap compressed to JPEG at quality 90
 * straight into the request stream, then the closing boundary. The whole reply body, trimmed, is
 * the task's result.
 */
package com.galronia.Forums;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Uploads a picture to the forum back end as the multipart field "uploaded_file". The result is
 * the file name the server stored it under, which callers put after their /uploads/ URL; null if
 * the upload failed.
 */
public class HttpUploader extends AsyncTask<Void, Void, String> {
    private static final String UPLOAD_URL = "https://www.api-server.example/bb_galronia51212/upload.php";
    private Bitmap bitmap;
    private String filePath;

    public HttpUploader(Bitmap bitmap, String filePath) {
        this.bitmap = bitmap;
        this.filePath = filePath;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Built from the current time, so each upload gets a different boundary.
        String boundary = "----galronia" + System.currentTimeMillis();
        // The picker's media store row may have no path; the picture is still sent as JPEG.
        String fileName = filePath == null ? "image.jpg" : filePath.substring(filePath.lastIndexOf('/') + 1);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // The "\\A" delimiter makes next() return the whole body at once; an empty body gives
            // "".
            Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            String name = in.hasNext() ? in.next().trim() : "";
            in.close();
            conn.disconnect();
            return name;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
