package com.galdenix.bbwoo.event;

/**
 * This event will be posted when the user's VIP status changes
 */

public class VipStatusChangeEvent {
}
