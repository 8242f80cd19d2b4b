/*
 * Bundles six values into public fields: message id, sender, text, time as a string, int type and
 * voice length. They are assigned straight from the constructor arguments without checks.
 */
package com.galdenix.bbwoo.event;

public class NewMessageEvent {

    public long messageId;
    public String sender;
    public String message;
    public String time;
    public int type;
    public int voiceLength;

    public NewMessageEvent(long messageId, String sender, String message,
                           String time, int type, int voiceLength) {
        this.messageId = messageId;
        this.sender = sender;
        this.message = message;
        this.time = time;
        this.type = type;
        this.voiceLength = voiceLength;
    }
}
