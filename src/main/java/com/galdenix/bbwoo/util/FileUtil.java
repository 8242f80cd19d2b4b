package com.galdenix.bbwoo.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * With overwrite set, any existing file is replaced by an empty one, and a Uri is returned
     * even if creation failed, since the IOException is only logged. Without overwrite, null means
     * the file does not exist.
     */
    public static Uri getFileUri(String filename, Context context, boolean overwrite, boolean needFileProvider) {
        File photo = getFile(filename, context);

        if (overwrite) {
            try {
                if (photo.exists()) {
                    // The delete has to come first: createNewFile returns false and leaves an
                    // existing file's contents in place, so without it old data would stay.
                    photo.delete();
                }
                photo.createNewFile();
            } catch (IOException ioe) {
                Log.e("FileUtil", "Can not create file: " + photo.getPath(), ioe);
            }
        } else {
            if (!photo.exists()) {
                return null;
            }
        }

        return getUriFromFile(context, photo, needFileProvider);
    }

    public static Uri getFileUri(String filename, Context context, boolean overwrite) {
        return getFileUri(filename, context, overwrite, false);
    }

    public static Uri getUriFromFile(Context context, File file, boolean needFileProvider) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && needFileProvider) {
            fileUri = FileProvider.getUriForFile(context, "com.galdenix.bbwoo.fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * Returns null for a null Uri, for schemes other than file and content, and when the content
     * query finds no row or no DATA column. A Uri with no scheme is taken as a bare path.
     */
    public static String getRealFilePath( final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    // getColumnIndex returns -1 when the provider has no DATA column, which is why
                    // the index is checked before it is read.
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    public static File getFile(String filename, Context context) {
        return getFile(filename, "images", context);
    }

    /**
     * On API 24 and later, mkdir creates only the last folder level, so a folderPath whose parent
     * folders are missing is not created. Below API 24, folderPath is ignored and every file goes
     * straight into DCIM.
     */
    public static File getFile(String filename, String folderPath, Context context) {
        File photo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File imageFolder = new File(context.getFilesDir(), folderPath);
            if (!imageFolder.exists()) {
                imageFolder.mkdir();
            }
            photo = new File(imageFolder, filename);
        } else {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), filename);
        }
        return photo;
    }

    public static String getFilePath(File file) {
        if (file == null) {
            return "";
        }
        return getFilePath(file.getPath());
    }

    public static String getFilePath(String filepath) {
        return "file://" + filepath;
    }

    public static String getFilename(String filepath) {
        // "a/b.jpg" gives "b.jpg". In "/b.jpg" the slash is at index 0, which is not greater than
        // 0, so the string is returned unchanged.
        return filepath.lastIndexOf("/") > 0 ? filepath.substring(filepath.lastIndexOf("/") + 1) : filepath;
    }
}
