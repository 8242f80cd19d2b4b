/*
 * On a background thread, copies the nickname, head image, VIP status, verify status and gender
 * from one profile onto that friend's cached contact and saves it. Afterwards it always posts
 * ContactUpdateEvent, even when nothing changed.
 */
package com.galdenix.bbwoo.im;

import android.os.AsyncTask;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.event.ContactUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class UpdateContactTask extends AsyncTask<Profile, Void, Void> {


    @Override
    protected Void doInBackground(Profile... params) {

        // Acts only on exactly one non-null profile that belongs to a stored friend; any other
        // arguments are ignored.
        if(params.length == 1 && params[0] != null && BBWooApp.getDatabaseService().isFriend(params[0].getId())) {
            Contact c = ConversationManager.getInstance().getConversation(params[0].getId()).getContact();
            c.setNickname(params[0].getNickname());
            c.setHeadImage(params[0].getHeadImage());
            c.setVipStatus(params[0].getVipStatus());
            c.setVerifyStatus(params[0].getVerifyStatus());
            c.setGender(params[0].getGender());
            BBWooApp.getDatabaseService().storeFriend(c);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Notify contact update
        EventBus.getDefault().post(new ContactUpdateEvent());
    }

}
