package com.galdenix.bbwoo.event;

/**
 * This event is sent out if the Chat History needs to be refreshed
 *
 */

public class ChatHistoryEvent {
}
