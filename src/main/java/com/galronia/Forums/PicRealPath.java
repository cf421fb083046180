/*
 * Stateless: getPath uses the Context only for its ContentResolver and closes the cursor it opens
 * before returning.
 */
package com.galronia.Forums;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri the picture picker returns into a file path.
 */
public class PicRealPath {

    /**
     * A file Uri gives its own path; a content Uri gives the media store's data column, or null
     * when the media store has no such row.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // The index is -1 when the provider has no DATA column, and moveToFirst is false on an
            // empty result; both leave path null.
            if (column >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column);
            }
            cursor.close();
        }
        return path;
    }
}
