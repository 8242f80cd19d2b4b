package com.galdenix.bbwoo.event;

/**
 * This event will be posted when any badge number displayed on screen needs to refresh
 *
 */

public class BadgeChangeEvent {
}
