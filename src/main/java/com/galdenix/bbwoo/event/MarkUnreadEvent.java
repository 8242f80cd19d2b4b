package com.galdenix.bbwoo.event;

/**
 * This event tells event listeners that messages are marked as unread.
 *
 */

public class MarkUnreadEvent {
}
