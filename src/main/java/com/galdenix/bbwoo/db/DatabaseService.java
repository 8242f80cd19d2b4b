/*
 * Stores and reads chat messages and friends in a local SQLite database, scoped to the account id
 * taken from UserInfoHolder's current profile, and looks up country, state and city rows. Each
 * public method calls the inherited openDatabase, works through mDatabase, and calls closeDatabase
 * in a finally block, so each call stands alone. Writes run inside a transaction that
 * setTransactionSuccessful commits and endTransaction closes. Most methods log failures and return
 * -1, null, an empty list or nothing; the location lookups catch nothing, so their exceptions
 * reach the caller. The message is_read column holds 1, 0 or -1 as a status code, and the extended
 * column holds a JSON object with the message type and voice length.
 */
package com.galdenix.bbwoo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DatabaseService extends DatabaseAccess {
    private static final String QUERY_FRIENDS = "SELECT uid, nickname, headimg, birthday, gender, match_time, active, vip_status" +
            " FROM friend WHERE account = ?";
    private static final String QUERY_FRIEND_BY_ID = "SELECT nickname, headimg, birthday, gender, match_time, active, vip_status" +
            " FROM friend WHERE uid = ? AND account = ?";
    private static final String QUERY_MESSAGE_BY_ID = "SELECT msgid, sender, receiver, message, time FROM message WHERE msgid = ?";
    /**
     * With parameters (me, who, me, who), the first pair matches messages sent by the current
     * account to who, and the second matches replies from who; rows come out oldest first.
     */
    private static final String QUERY_MESSAGE_HISTORY = "SELECT msgid, sender, receiver, message, time, is_read, extended FROM message"
            + " WHERE (sender = ? AND receiver = ?) OR (receiver = ? AND sender = ?) ORDER BY time";
    /**
     * The subquery picks the msgid of the newest message in either direction, and the outer query
     * loads that row with its extended JSON.
     */
    private static final String QUERY_LAST_MESSAGE = "SELECT msgid, sender, receiver, message, time, extended FROM message WHERE msgid " +
            "IN (SELECT msgid FROM message WHERE (sender = ? AND receiver = ?) OR (sender = ? AND receiver = ?) ORDER BY time DESC LIMIT 1)";

    /**
     * This has the same shape and parameter order as the history query, so a delete removes both
     * directions of one conversation.
     */
    private static final String WHERE_CLEAR_MESSAGE_HISTORY = "(sender = ? AND receiver = ?) OR (receiver = ? AND sender = ?)";
    /**
     * This matches only messages from the other user to the current account that are still unread
     * (0), so send-failed rows (-1) are left alone.
     */
    private static final String CLAUSE_MARK_READ_FOR_USER = "sender = ? AND receiver = ? AND is_read = 0";

    public DatabaseService(Context context) {
        super(context);
    }

    /**
     * Store a new message in local database.
     */
    public long storeMessage(ChatRecord message) {
        // An empty message returns -1 before the database is opened.
        if (CommonLib.empty(message))
            return -1;
        // A nonzero id that already has a row counts as a duplicate and returns -1. That check
        // opens and closes the database through getMessageById before this method opens it again.
        // An id of 0 skips the check.
        if (message.getId() != 0 && getMessageById(message.getId()) != null)
            return -1;
        long result = -1;
        try {
            openDatabase();
            mDatabase.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("msgid", message.getId());
            values.put("sender", message.getSender());
            values.put("receiver", message.getReceiver());
            values.put("message", message.getMessage());
            values.put("time", message.getTime());
            // Status is encoded for storage: READED and SENDED both become 1, SENDED_FAIL becomes
            // -1, and every other status becomes 0. getChatMessageHistory decodes 1 as READED, so
            // a SENDED message reads back as READED.
            values.put("is_read", message.getStatus() == ChatRecord.Status.READED || message.getStatus() == ChatRecord.Status.SENDED ? 1 :
                    (message.getStatus() == ChatRecord.Status.SENDED_FAIL ? -1 : 0));
            // For a voice message (type 3) the JSON looks like {"type":3,"voice_length":n}; other
            // types store only the type. getChatMessageHistory reads both keys back.
            JSONObject extra = new JSONObject();
            extra.put("type", message.getType());
            // type 3 is a voice message
            if (message.getType() == 3) {
                extra.put("voice_length", message.getVoiceLength());
            }
            values.put("extended", extra.toString());
            // SQLiteDatabase.replace returns the new row id, or -1 if the insert fails, and that
            // value becomes the method's result.
            result = mDatabase.replace("message", null, values);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            // A JSON or SQL error leaves the transaction unmarked, so endTransaction rolls it back
            // and the caller gets -1.
            result = -1;
            Log.w(TAG, "Insert message failed, message: " + message.getMessage() + "sender: " + message.getSender());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
        return result;
    }

    /**
     * Get a message by id
     */
    public ChatRecord getMessageById(long messageId) {
        Cursor cursor = null;
        try {
            openDatabase();
            // The id is bound as its decimal string, for example 42 becomes "42".
            String[] params = new String[]{Long.valueOf(messageId).toString()};
            cursor = mDatabase.rawQuery(QUERY_MESSAGE_BY_ID, params);
            if (cursor != null) {
                // The loop returns on the first row, so at most one record is built. is_read and
                // extended are not selected, so status and type stay at whatever the five-argument
                // ChatRecord constructor sets.
                while (cursor.moveToNext()) {
                    return new ChatRecord(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get message by id " + messageId + " failed: " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            closeDatabase();
        }
        return null;
    }

    /**
     * Get the last message exchanged with a user
     */
    public ChatRecord getLastMessage(String who) {
        Cursor cursor = null;
        try {
            openDatabase();
            // The parameter order (who, me, me, who) matches the query: first who to the current
            // account, then the current account to who.
            String[] params = new String[]{who, UserInfoHolder.getInstance().getProfile().getId(), UserInfoHolder.getInstance().getProfile().getId(), who};
            cursor = mDatabase.rawQuery(QUERY_LAST_MESSAGE, params);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChatRecord message = new ChatRecord(cursor.getLong(0),
                            cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
                    try {
                        // A missing type key gives 1. If the JSON cannot be parsed, the message is
                        // still returned with its constructor-default type. Voice length is not
                        // restored here, unlike in the history read.
                        JSONObject extra = new JSONObject(cursor.getString(5));
                        message.setType(extra.optInt("type", 1));
                    } catch (Exception e) {
                        Log.e(TAG, "Parse extra info of last message failed, msgid:" + message.getId(), e);
                    }
                    return message;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed get message for " + who + ": " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            closeDatabase();
        }
        return null;
    }

    /**
     * Get chat history with a user
     */
    public List<ChatRecord> getChatMessageHistory(String who) {
        List<ChatRecord> history = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();
            // The order (me, who, me, who) fits QUERY_MESSAGE_HISTORY, which pairs sender with
            // receiver and then receiver with sender.
            String[] params = new String[]{UserInfoHolder.getInstance().getProfile().getId(), who, UserInfoHolder.getInstance().getProfile().getId(), who};
            cursor = mDatabase.rawQuery(QUERY_MESSAGE_HISTORY, params);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChatRecord message = new ChatRecord(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4));
                    // Decoding example: is_read 1 gives READED, -1 gives SENDED_FAIL, and 0 or any
                    // other value gives UNREAD.
                    message.setStatus(cursor.getInt(5) == 1 ? ChatRecord.Status.READED :
                            (cursor.getInt(5) == -1 ? ChatRecord.Status.SENDED_FAIL : ChatRecord.Status.UNREAD));
                    try {
                        JSONObject extra = new JSONObject(cursor.getString(6));
                        int type = extra.optInt("type", 1);
                        message.setType(type);
                        if (type == 3) {
                            // A voice message with no stored length defaults to 1.
                            message.setVoiceLength(extra.optInt("voice_length", 1));
                        }
                    } catch (Exception e) {
                        // A row whose JSON fails to parse is still added, with its type left at
                        // the default.
                        Log.e(TAG, "Parse extra info of history failed, msgid:" + message.getId(), e);
                    }
                    history.add(message);
                }
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Get chat history with " + who + " failed: " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            closeDatabase();
        }
        // The result is never null. It is empty on failure, or holds the rows read before an
        // SQLException.
        return history;
    }

    /**
     * Clear chat messages
     */
    public void clearChatMessageHistory(String with) {
        try {
            openDatabase();
            String[] params = new String[]{UserInfoHolder.getInstance().getProfile().getId(), with, UserInfoHolder.getInstance().getProfile().getId(), with};
            mDatabase.beginTransaction();
            mDatabase.delete("message", WHERE_CLEAR_MESSAGE_HISTORY, params);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Clear chat message history with " + with + " failed: " + ex.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Marks every unread message from userId to the current account as read by setting is_read to
     * 1.
     */
    public void markReadForUser(String userId) {
        try {
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            String[] whereArgs = new String[]{userId, UserInfoHolder.getInstance().getProfile().getId()};
            mDatabase.beginTransaction();
            mDatabase.update("message", values, CLAUSE_MARK_READ_FOR_USER, whereArgs);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Mark read for " + userId + " failed: " + ex.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Update message read status
     */
    public void markReadForMessage(String messageId, int status) {
        try {
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("is_read", status);
            String[] whereArgs = new String[]{messageId};
            mDatabase.beginTransaction();
            mDatabase.update("message", values, "msgid = ?", whereArgs);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Mark read for message #" + messageId + " failed: " + ex.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }
    /**
     * Column indexes follow QUERY_FRIENDS: 0 uid, 1 nickname, 2 headimg, 3 birthday, 4 gender, 5
     * match_time, 6 active, 7 vip_status. Only friends whose account is the current profile id are
     * returned, and the list is empty on failure.
     */
    public List<Contact> getAllFriends() {
        List<Contact> friendList = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();
            cursor = mDatabase.rawQuery(QUERY_FRIENDS, new String[]{UserInfoHolder.getInstance().getProfile().getId()});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Contact friend = new Contact(cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(4));
                    friend.setMatchTime(cursor.getString(5));
                    friend.setVipStatus(cursor.getInt(7));
                    // An active value of 0 means locked; storeFriend writes the inverse mapping.
                    friend.setLocked(cursor.getInt(6)==0?true:false);
                    // The age is derived from the stored birthday string, not stored as its own
                    // column.
                    friend.setAge(ProfileHelper.getAge(cursor.getString(3)));
                    friendList.add(friend);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get all friends failed: " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            closeDatabase();
        }
        return friendList;
    }

    /**
     * Returns false both when no row exists and when the lookup fails, because both cases make
     * getFriend return null.
     */
    public boolean isFriend(String uid) {
        return getFriend(uid) != null;
    }

    public Contact getFriend(String uid) {
        Cursor cursor = null;
        try {
            openDatabase();
            // uid is not selected here, so every index is one lower than in getAllFriends: 0
            // nickname through 6 vip_status. The uid argument fills the Contact id.
            cursor = mDatabase.rawQuery(QUERY_FRIEND_BY_ID, new String[]{uid, UserInfoHolder.getInstance().getProfile().getId()});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Contact friend = new Contact(uid, cursor.getString(0), cursor.getString(1),
                            cursor.getInt(3));
                    friend.setMatchTime(cursor.getString(4));
                    friend.setVipStatus(cursor.getInt(6));
                    friend.setLocked(cursor.getInt(5)==0?true:false);
                    friend.setAge(ProfileHelper.getAge(cursor.getString(2)));
                    return friend;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get friend by id " + uid + " failed: " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            closeDatabase();
        }
        return null;
    }

    /**
     * Saves a friend under the current account. If replace meets an existing conflicting row,
     * SQLite deletes that row before inserting, so any column not put below takes its column
     * default rather than its old value.
     */
    public void storeFriend(Contact newFriend) {
        try {
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("uid", newFriend.getId());
            values.put("account", UserInfoHolder.getInstance().getProfile().getId());
            values.put("nickname", newFriend.getNickname());
            values.put("gender", newFriend.getGender());
            values.put("vip_status", newFriend.getVipStatus());
            values.put("verify_status", newFriend.getVerifyStatus());
            values.put("active", newFriend.isLocked()?0:1);
            // headimg and match_time are only written when non-empty; otherwise they are omitted
            // from the insert.
            if (!CommonLib.empty(newFriend.getHeadImage()))
                values.put("headimg", newFriend.getHeadImage());
            if (!CommonLib.empty(newFriend.getMatchTime()))
                values.put("match_time", newFriend.getMatchTime());
             // The transaction begins only after all values are built. A failure in getProfile or
             // a getter still reaches endTransaction in the finally block.
             mDatabase.beginTransaction();
            mDatabase.replace("friend", null, values);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Save contact " + newFriend.getNickname() + " failed: " + ex.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * The where clause filters on uid only, so rows with that uid are reactivated under every
     * account.
     */
    public void unlockFriend(String uid){
        try {
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("active", 1);
            String[] whereArgs = new String[]{uid};
            mDatabase.beginTransaction();
            mDatabase.update("friend", values, "uid = ?", whereArgs);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Unlock friend  id#" + uid + " failed: " + ex.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    public void unlockAllFriends(){
        try {
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("active", 1);
            mDatabase.beginTransaction();
            // An empty where clause with null arguments updates every row in the friend table.
            mDatabase.update("friend", values, "", null);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Unlock all friends failed: " + ex.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Only nickname and headimg are rewritten, matched by uid alone. Lock state, VIP status and
     * match time keep their values.
     */
    public void updateFriend(Contact newFriend) {
        try {
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("nickname",newFriend.getNickname());
            values.put("headimg",newFriend.getHeadImage());
            String[] whereArgs = new String[]{newFriend.getId()};
            mDatabase.beginTransaction();
            mDatabase.update("friend", values, "uid = ?", whereArgs);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "update friend  id#" + newFriend.getId() + " failed: " + ex.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }



    /**
     * Returns true whenever no SQLException is thrown, even if no row matched the uid. Messages
     * exchanged with that friend stay in the message table.
     */
    public boolean deleteFriend(String uid) {
        try {
            openDatabase();
            String[] whereArgs = new String[]{uid};
            mDatabase.beginTransaction();
            mDatabase.delete("friend", "uid = ?", whereArgs);
            mDatabase.setTransactionSuccessful();
            // Returning inside try still runs the finally block, which ends the committed
            // transaction and closes the database.
            return true;
        } catch (SQLException ex) {
            Log.e(TAG, "Delete friend failed, uid=" + uid + " reason: " + ex.getMessage());
            return false;
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * A null or empty Id returns "" without opening the database. tableName is placed directly
     * into the SQL text and must name a table with id and name columns. If several rows match, the
     * last row's name wins, and "" is returned when none match.
     */
    public String getNameById(String Id, String tableName ) {
        if (Id==null || "".equals(Id)) return "";
        String result = "";
        String sql = "SELECT * FROM "+tableName+" WHERE id = ?";
        Cursor cursor = null;
        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql,new String[]{
                    Id
            } );
            if (cursor != null) {
                while(cursor.moveToNext()){
                    result = cursor.getString(cursor.getColumnIndex("name"));
                }
                cursor.close();
            }
        }finally {
            if (cursor !=null){
                cursor.close();
            }

            closeDatabase();
        }
        return result;
    }

    /**
     * Returns every country sorted by name, with id, name and iso filled in. Exceptions are not
     * caught and reach the caller after cleanup.
     */
    public List<LocNode> getAllCountries(){
        List<LocNode> result = new ArrayList<>();
        String sql = "SELECT * FROM country ORDER BY name";
        Cursor cursor = null;
        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql, null);
            if (cursor!=null){
                while (cursor.moveToNext()){
                    LocNode node = new LocNode();
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = cursor.getString(cursor.getColumnIndex("name"));
                    node.iso = cursor.getString(cursor.getColumnIndex("iso"));
                    result.add(node);
                }

            }


        }finally {
            if (cursor !=null){
                cursor.close();
            }

            closeDatabase();
        }
        return result;

    }

    public List<LocNode> getAllStateOrCities(String parentId, String tableName){
        List<LocNode> result = new ArrayList<>();
        // Only "state" is treated as a child of country. Any other table name is filtered by
        // state_id: "state" uses country_id and "city" uses state_id.
        String parentColumn = tableName.equals("state")?"country_id":"state_id";
        String sql = "SELECT * FROM "+tableName+" WHERE "+parentColumn+" = ? ORDER BY name";
        Cursor cursor = null;
        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql, new String[]{
                    parentId
            });
            if (cursor!=null){
                while (cursor.moveToNext()){
                    LocNode node = new LocNode();
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = cursor.getString(cursor.getColumnIndex("name"));
                    // The parent comes from the argument rather than being read from the row,
                    // because every returned row matched it.
                    node.parent = parentId;
                    result.add(node);
                }
            }

        }finally {
            if (cursor !=null){
                cursor.close();
            }

            closeDatabase();
        }
        return result;
    }


    /**
     * Returns null only for an empty code. When no country has that iso code, the caller gets a
     * LocNode whose fields were never set, not null.
     */
    public LocNode getCountryFromCode(String code){
        if (CommonLib.empty(code))return null;
        LocNode node = new LocNode();

        String sql = "SELECT * FROM country WHERE iso = ?";
        Cursor cursor = null;
        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql,new String[]{code} );
            if (cursor!=null){
                // Only the first matching row is used.
                if (cursor.moveToNext()){
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = cursor.getString(cursor.getColumnIndex("name"));
                    node.iso = code;
                }
                cursor.close();
            }


        }finally {
            if (cursor !=null){
                cursor.close();
            }

            closeDatabase();
        }
        return node;
    }


    /**
     * field names the column that holds the parent id, such as country_id for a state row, and it
     * is copied into node.parent. An empty text returns null, and no match returns an unfilled
     * LocNode.
     */
    public LocNode getStateOrCityFromName(String text, String tableName, String field){
        if (CommonLib.empty(text))return null;
        LocNode node = new LocNode();

        String sql = "SELECT * FROM "+tableName+" WHERE name = ?";
        Cursor cursor = null;
        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql,new String[]{text} );
            if (cursor!=null){
                if (cursor.moveToNext()){
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = text;
                    node.parent = cursor.getString(cursor.getColumnIndex(field));
                }
                cursor.close();
            }


        }finally {
            if (cursor !=null){
                cursor.close();
            }

            closeDatabase();
        }
        return node;
    }

    /**
     * Delete all local friends and messages
     */
    public void clearDatabase() {
        try {
            openDatabase();
            mDatabase.delete("friend", null, null);
            mDatabase.delete("message", null, null);
        } catch (SQLException ex) {
            Log.e(TAG, "Clear database failed: " + ex.getMessage());
        } finally {
            closeDatabase();
        }
    }
}
