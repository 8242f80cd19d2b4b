/*
 * Turns a picked item's Uri into a file path by its kind. File Uris give their path directly,
 * media documents are looked up in the media store by their id, and other content Uris are queried
 * for their data column.
 */
package com.galdenix.bbwoo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class GalleryUtil {

    /**
     * The local file path of a picked file: file Uris, media store items and the media documents
     * of the system picker. Null when the item has no local file.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris also have the content scheme, so this check must run before the generic
        // content branch. A document from any other provider returns null here instead of being
        // queried.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A media document id has the form "type:id": "image:42" splits into ["image", "42"],
            // and the Files table is searched for _ID 42.
            String[] idParts = DocumentsContract.getDocumentId(uri).split(":");
            if (!"com.android.providers.media.documents".equals(uri.getAuthority()) || idParts.length < 2) {
                return null;
            }
            return queryPath(context, MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns._ID + "=?", new String[]{idParts[1]});
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryPath(context, uri, null, null);
        }
        return null;
    }

    private static String queryPath(Context context, Uri uri, String selection, String[] args) {
        // A null cursor is allowed in try-with-resources, and the cursor is closed on every path.
        // A missing data column gives index -1 and so null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column >= 0 ? cursor.getString(column) : null;
            }
        }
        return null;
    }
}
