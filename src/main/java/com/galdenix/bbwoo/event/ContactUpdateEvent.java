package com.galdenix.bbwoo.event;

/**
 * This event is sent out after the ConversationManager loads all conversations
 */

public class ContactUpdateEvent {
}
