/*
 * Stores one chat record twice through the app's database service. It expects the history with the
 * other member to hold the record once, unread and with its text, and a city lookup to return its
 * name.
 */
package com.galdenix.bbwoo.db;

import static org.junit.Assert.assertEquals;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {
    @Test
    public void storedMessageComesBackInHistoryOnce() {
        // Sets the signed-in member whose chat history the service keeps.
        UserInfoHolder.getInstance().getProfile().setId("1001");
        DatabaseService db = BBWooApp.getDatabaseService();
        ChatRecord record = new ChatRecord(7, "1002", "1001", "hello", "2026-12-15 10:00:00");
        record.setStatus(ChatRecord.Status.UNREAD);
        db.storeMessage(record);
        // The second store is the duplicate case: the history must still hold a single row.
        db.storeMessage(record);

        List<ChatRecord> history = db.getChatMessageHistory("1002");
        assertEquals(1, history.size());
        assertEquals("hello", history.get(0).getMessage());
        assertEquals(ChatRecord.Status.UNREAD, history.get(0).getStatus());
        // Name lookup by id and kind reads the location table the service ships with.
        assertEquals("Toronto", db.getNameById("9", "city"));
    }
}
