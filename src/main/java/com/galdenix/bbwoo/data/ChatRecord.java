package com.galdenix.bbwoo.data;

import java.util.Objects;

/**
 * One chat message. Time is local text in TimeUtil.stdFullSdf; type 1 text, 2 photo, 3 voice.
 */
public class ChatRecord {
    private long id;
    private String sender;
    private String receiver;
    private String message;
    private String time;
    private String stanzaId;
    private int type;
    private int voiceLength;
    private Status status;

    public enum Status {
        READED, SENDED, SENDED_FAIL, UNREAD
    }

    public ChatRecord() {
    }

    public ChatRecord(long id, String sender, String receiver, String message, String time) {
        this.id = id;
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The same message is the same server id, or the same sender, receiver, text and time: the
     * unique key of the message table, for a sent message that keeps a temporary id. A live copy
     * is timed on arrival and its history copy by the server, so only the id matches both.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatRecord)) {
            return false;
        }
        ChatRecord other = (ChatRecord) o;
        if (id > 0 && other.id > 0) {
            return id == other.id;
        }
        return Objects.equals(sender, other.sender) && Objects.equals(receiver, other.receiver)
                && Objects.equals(message, other.message) && Objects.equals(time, other.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sender, receiver, message);
    }
}
