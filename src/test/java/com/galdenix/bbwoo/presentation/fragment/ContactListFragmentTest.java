/*
 * Tests the chats tab's contact list on top of the IM test base: ordering by last message, unread
 * marks, paging, keeping a known friend's head image, and the swipe menu's delete and clear
 * actions. Friends are seeded through matchedFriend and messages sent from peers, then the list is
 * read through row and contacts while the local database and the store are checked for the same
 * facts. The last steps of the swipe test drop the IM connection and relaunch Home to show that IM
 * reconnects and the list loads again.
 */
package com.galdenix.bbwoo.presentation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.im.ImTest;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.util.TimeUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

public class ContactListFragmentTest extends ImTest {

    @Test
    public void listsFriendsByLastMessageInPagesWithUnreadMarksAndOpensChat() throws Exception {
        Store.User a = person("Amy", 2);
        Store.User[] friends = new Store.User[16];
        // Sixteen matched friends, one more than the first page shows when Sam is added.
        for (int i = 0; i < 16; i++) {
            friends[i] = matchedFriend(a, "Fred" + i, 60 + i);
        }
        // The last friend loses its match link but stays a friend; its row later shows the
        // new-message label.
        store.matches.remove(store.link(store.matches, friends[15].uid, a.uid));
        Store.User sam = person("Sam", 1);

        HomeActivity home = signIn(a);
        awaitIMWork(); // a message delivered at login races the contact load (a user's list may lose it)
        peer(sam).send(a, "are you there", false);
        openChats(home);
        // Sam's message came after login, so Sam sorts first with Fred0 next; the wait needs at
        // least 16 rows and Sam's row.
        Host.await("first page and the message", () -> contacts().getAdapter().getItemCount() >= 16 && row("Sam") != null);
        assertEquals("Sam", text(contacts().getChildAt(0), R.id.contact_list_item_nickname));
        assertEquals("Fred0", text(contacts().getChildAt(1), R.id.contact_list_item_nickname));
        // Sam's row shows one unread and the new-message label in place of the text, while Fred0's
        // shows the message text itself.
        assertEquals("1", text(row("Sam"), R.id.contact_list_item_unread_num));
        assertEquals(string(R.string.new_message), text(row("Sam"), R.id.contact_list_item_last_message));
        assertEquals("hi from Fred0", text(row("Fred0"), R.id.contact_list_item_last_message));
        // The newest store message between Amy and Fred0 must match the local last-message record
        // by id and by time formatted with stdFullSdf.
        Store.Msg last = store.messages(a.uid, friends[0].uid).get(0);
        ChatRecord[] stored = new ChatRecord[1];
        // A one-element array lets the lambda hand the record out of the wait.
        Host.await("last message stored", () -> (stored[0] = BBWooApp.getDatabaseService().getLastMessage(friends[0].uid)) != null);
        assertEquals(last.id, stored[0].getId());
        assertEquals(TimeUtil.fromTimestamp(last.time, TimeUtil.stdFullSdf), stored[0].getTime());

        contacts().scrollToPosition(15);
        // Scrolling to the last row loads the next page: sixteen friends plus Sam make 17 rows.
        Host.await("next page", () -> contacts().getAdapter().getItemCount() == 17);
        contacts().scrollToPosition(16);
        Host.await("last row", () -> row("Fred15") != null);
        assertEquals(string(R.string.new_message), text(row("Fred15"), R.id.contact_list_item_last_message));

        contacts().scrollToPosition(0);
        Host.step();
        // Opening Sam's chat loads its one message into both the list and the local history and
        // marks it read at the server.
        row("Sam").findViewById(R.id.contact_list_item_main_fr).performClick();
        ChatActivity chat = Host.awaitScreen(ChatActivity.class);
        Host.await("history", () -> "true".equals(UserInfoHolder.getInstance().isMessageHistoryLoad(sam.uid)));
        Host.step();
        assertEquals(1, ((ListView) chat.findViewById(R.id.chat_message_list)).getAdapter().getCount());
        assertEquals(1, BBWooApp.getDatabaseService().getChatMessageHistory(sam.uid).size());
        Host.await("read at the server", () -> store.messages(a.uid, sam.uid).get(0).read);
        Host.back();
        Host.awaitScreen(HomeActivity.class);
        // Back on the list, Sam's unread badge is hidden.
        assertFalse(row("Sam").findViewById(R.id.contact_list_item_unread_num).isShown());
    }

    /** The next page names a known friend (history cleared at the server) renamed, with no head image: ours stays. */
    @Test
    public void knownFriendRenamedWithoutHeadImageKeepsItsHeadImage() throws Exception {
        Store.User a = person("Ada", 2);
        Store.User fred = matchedFriend(a, "Fred", 1);
        matchedFriend(a, "Gus", 2);
        String avatar = fred.headimg;

        HomeActivity home = signIn(a);
        awaitIMWork();
        Host.await("friends stored", () -> BBWooApp.getDatabaseService().getAllFriends().size() == 2);
        synchronized (store) {
            // Under the store lock, Fred is renamed, loses his head image and has his message
            // hidden from Ada, so the list names him anew on its next load.
            fred.nickname = "Freddy";
            fred.headimg = null;
            store.messages(a.uid, fred.uid).get(0).hiddenFor.add(a.uid);
        }
        openChats(home);
        Host.await("renamed", () -> row("Freddy") != null);
        // Both the conversation's contact and the local friend record keep the earlier head image.
        assertEquals(avatar, ConversationManager.getInstance().getConversation(fred.uid).getContact().getHeadImage());
        assertEquals(avatar, BBWooApp.getDatabaseService().getFriend(fred.uid).getHeadImage());
    }

    @Test
    public void swipeMenuDeletesFriendAndClearsHistoryAndIMRestarts() throws Exception {
        Store.User a = person("Ann", 2);
        Store.User gone = matchedFriend(a, "Gus", 1), quiet = matchedFriend(a, "Hal", 2);

        openChats(signIn(a));
        Host.await("friends", () -> row("Gus") != null && row("Hal") != null);
        row("Gus").findViewById(R.id.contact_list_item_delete_btn).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await("friend deleted", () -> !store.isFriend(a.uid, gone.uid));
        assertNull(row("Gus"));
        // The delete also removes Gus from the local friend table.
        assertFalse(BBWooApp.getDatabaseService().isFriend(gone.uid));

        row("Hal").findViewById(R.id.contact_list_item_clear_btn).performClick();
        Host.await("history cleared", () -> store.messages(a.uid, quiet.uid).isEmpty());
        // Clearing leaves the row in place with an empty last message.
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(row("Hal"), R.id.contact_list_item_last_message));
        assertTrue(BBWooApp.getDatabaseService().getChatMessageHistory(quiet.uid).isEmpty());
        // Clearing only empties Ann's side: Hal still sees his one message.
        assertEquals(1, store.messages(quiet.uid, a.uid).size());

        // Drops the IM connection, then relaunches Home at page 2; IM must authenticate again and
        // the list load again.
        OFConnection.getInstance().getConnection().disconnect();
        Host.launch(HomeActivity.class, new Intent(BBWooApp.getContext(), HomeActivity.class).putExtra("init_page", 2));
        Host.await("IM back", () -> OFConnection.getInstance().getConnection().isAuthenticated());
        Host.await("list", () -> row("Hal") != null);
    }

    @Test
    public void deletingTheOnlyNewMatchLeavesAnEmptyList() {
        Store.User a = person("Ida", 2), f = person("Jay", 1);
        // Jay is a match and a friend with no message; deleting him leaves no rows at all.
        store.addLink(store.matches, f.uid, a.uid, null);
        store.addLink(store.friends, f.uid, a.uid, null);

        openChats(signIn(a));
        Host.await("friend", () -> row("Jay") != null);
        row("Jay").findViewById(R.id.contact_list_item_delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await("empty list", () -> !store.isFriend(a.uid, f.uid) && contacts().getChildCount() == 0);
    }
}
