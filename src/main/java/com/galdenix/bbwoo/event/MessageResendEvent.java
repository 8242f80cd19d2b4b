/*
 * Wraps one ChatRecord by reference in a public field set at construction.
 */
package com.galdenix.bbwoo.event;

import com.galdenix.bbwoo.data.ChatRecord;

public class MessageResendEvent {

    public ChatRecord message;

    public MessageResendEvent(ChatRecord message){
        this.message = message;
    }

}
