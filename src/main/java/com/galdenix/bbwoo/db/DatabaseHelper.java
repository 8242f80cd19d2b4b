/*
 * Defines the schema of the friend and message tables. Through SQLiteOpenHelper, it creates both
 * tables and a unique message index when a database is opened that has not yet been initialised.
 * Upgrading does nothing, so the version that DatabaseAccess passes in triggers no schema changes.
 */
package com.galdenix.bbwoo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Every column except verify_status is NOT NULL with a default, so inserts may leave them out.
     * For example, gender becomes 1 and relationship becomes 0 when omitted.
     */
    private static final String CREATE_FRIEND_TABLE = "CREATE TABLE IF NOT EXISTS "
            + DatabaseAccess.TABLE_FRIEND
            + " (_id INTEGER PRIMARY KEY NOT NULL DEFAULT 0, uid TEXT NOT NULL DEFAULT '', account TEXT NOT NULL DEFAULT '', birthday TEXT NOT NULL DEFAULT '',"
            + " headimg TEXT NOT NULL DEFAULT '', nickname TEXT NOT NULL DEFAULT '', gender INTEGER NOT NULL DEFAULT 1, relationship INTEGER NOT NULL DEFAULT 0,"
            + " match_time TEXT NOT NULL DEFAULT '', active INTEGER NOT NULL DEFAULT 0, vip_status INTEGER NOT NULL DEFAULT 0, verify_status INTEGER DEFAULT 1)";
    /**
     * The message table has no primary key; duplicate rows are kept out only by the unique index
     * below.
     */
    private static final String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + DatabaseAccess.TABLE_MESSAGE
            + " (msgid INTEGER  NOT NULL DEFAULT 0, sender INTEGER  NOT NULL DEFAULT 0, receiver INTEGER  NOT NULL DEFAULT 0,"
            + " time TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', is_read INTEGER NOT NULL DEFAULT 0, extended TEXT NOT NULL DEFAULT '')";
    /**
     * Makes any insert of a second row with the same sender, receiver, message and time violate
     * the unique constraint.
     */
    private static final String CREATE_MESSAGE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_message ON "
            + DatabaseAccess.TABLE_MESSAGE
            + "(sender, receiver, message, time)";

    private Context mContext;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // friend table
        db.execSQL(CREATE_FRIEND_TABLE);
        // message table
        db.execSQL(CREATE_MESSAGE_TABLE);
        // The index is created after its table, because it refers to that table.
        db.execSQL(CREATE_MESSAGE_INDEX);

    }

    /**
     * Left empty, so a raised version number leaves existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
