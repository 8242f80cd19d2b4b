/*
 * Pairs a uid, kept as chatUserId, with a ChatRecord in public fields set by the constructor.
 */
package com.galdenix.bbwoo.event;

import com.galdenix.bbwoo.data.ChatRecord;

public class MessageSentFailEvent {

    public String chatUserId;

    public ChatRecord message;

    public MessageSentFailEvent(String uid, ChatRecord message){
        this.chatUserId = uid;
        this.message = message;
    }

}
