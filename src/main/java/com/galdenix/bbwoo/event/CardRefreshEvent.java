/*
 * Has no fields, so only the event's type carries meaning to whoever receives it.
 */
package com.galdenix.bbwoo.event;

public class CardRefreshEvent {
    public CardRefreshEvent() {
    }
}
