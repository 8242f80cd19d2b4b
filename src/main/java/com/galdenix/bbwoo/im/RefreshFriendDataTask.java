/*
 * On a background thread, rebuilds conversations from the matched-user list, announces online
 * presence and stores every matched user that is not yet in the friend table; then it posts a
 * ContactUpdateEvent on the main thread. IQListener starts it after a last-messages reply.
 */
package com.galdenix.bbwoo.im;

import android.os.AsyncTask;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.event.ContactUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class RefreshFriendDataTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        // Update user conversation
        ConversationManager.getInstance().refreshConversations(UserInfoHolder.getInstance().getMatcherList());

        // Send online presence
        OFConnection.getInstance().sendOnlinePresence();

        // Store matched user to database
        for (Contact contact : UserInfoHolder.getInstance().getMatcherList()) {
            // Only missing friends are inserted; existing rows are left as they are, so profile
            // changes are not written here.
            if(BBWooApp.getDatabaseService().getFriend(contact.getId()) == null) {
                BBWooApp.getDatabaseService().storeFriend(contact);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // onPostExecute runs on the UI thread after all background steps have finished, so
        // subscribers see the stored data.
        super.onPostExecute(aVoid);
        // Notify contact update
        EventBus.getDefault().post(new ContactUpdateEvent());
    }
}
