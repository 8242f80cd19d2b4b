/*
 * Manages one SQLite database file in the app's database directory, shared by every instance. Each
 * constructor call resolves the file path and creates the static helper if none exists yet.
 * installDatabase unpacks the bundled zipped copy when no file is present. openDatabase and
 * closeDatabase keep a static count so that one connection is opened on the first open and closed
 * when the count returns to zero. Each open should therefore be matched by one close.
 */
package com.galdenix.bbwoo.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdenix.bbwoo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

public class DatabaseAccess {

    protected static String TAG = "DatabaseService";

    public static final String TABLE_COUNTRY = "country";
    public static final String TABLE_STATE = "state";
    public static final String TABLE_CITY = "city";
    public static final String TABLE_FRIEND = "friend";
    public static final String TABLE_MESSAGE = "message";

    /**
     * Created once, by whichever instance runs initDbHelper first, using that instance's context.
     */
    private static DatabaseHelper mDbHelper;
    /**
     * Static like the helper whose connection it holds, as is the count of opens below: the
     * connection closes only when the opens of every instance are closed.
     */
    public static SQLiteDatabase mDatabase;

    private final String DATABASE_NAME = "sugard.db";
    private final int DATABASE_VERSION = 1;

    /**
     * A raw resource holding a zip archive whose first entry becomes the database file.
     */
    private int mDBRawResource = R.raw.bbwoo;

    /**
     * Number of opens not yet closed, summed across all instances.
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();
    protected Context mContext;
    protected File databaseFile;

    public DatabaseAccess(Context context) {
        mContext = context;

        databaseFile = mContext.getDatabasePath(DATABASE_NAME);
        initDbHelper();
    }

    private synchronized void initDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext, DATABASE_NAME, DATABASE_VERSION);
        }
    }

    /**
     * Copies the bundled database only when no file exists, so an existing database is never
     * overwritten. Run it before the first open; otherwise the helper would create a new database
     * through onCreate instead of using the bundled data.
     */
    public synchronized void installDatabase() {
        if (!databaseFile.getParentFile().exists()) {
            databaseFile.getParentFile().mkdirs();
        }

        if (!databaseFile.exists()) {
            dbcontrol();
        } else {
            initDbHelper();
        }
    }

    public synchronized DatabaseAccess openDatabase() throws SQLException {
        // Only the open that moves the count from 0 to 1 fetches the connection; later opens reuse
        // it.
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDbHelper.getWritableDatabase();
        }

        // Also fetches a connection if the count is above one but none is stored. The method
        // returns this so calls can be chained.
        if (mDatabase == null) {
            mDatabase = mDbHelper.getWritableDatabase();
        }

        return this;
    }

    public synchronized void closeDatabase() {
        // The connection closes only at zero. For example, after two opens and two closes the
        // count goes 2, 1, 0, and only the last close shuts it. mDatabase keeps the closed object,
        // and the next open that reaches a count of 1 replaces it.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    // Unpacks the bundled zipped database from raw resources into the database path
    private void dbcontrol() {
        String path = databaseFile.getPath();
        byte[] buffer = new byte[1024];
        int length = -1;
        InputStream dbInputStream;
        OutputStream dbOutputStream;

        try {
            dbInputStream = mContext.getResources().openRawResource(mDBRawResource);
            dbOutputStream = new FileOutputStream(path);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(dbInputStream));
            // Only the first entry of the archive is read, whatever its name, and its bytes are
            // written as the database.
            zipInputStream.getNextEntry();
            BufferedInputStream in = new BufferedInputStream(zipInputStream);
            // Copies the bytes in chunks of up to 1024 bytes until read returns -1 at the end of
            // the entry.
            while ((length = in.read(buffer)) != -1) {
                dbOutputStream.write(buffer, 0, length);
            }
            dbOutputStream.flush();
            dbOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Init database failed: " + e.getMessage());
            e.printStackTrace();
            // A part-written file is removed rather than kept as the database.
            databaseFile.delete();
        }
    }

}
