package com.galdenix.bbwoo.event;

import com.galdenix.bbwoo.im.OFConnection;

/**
 * This event tells the status of the Openfire connection.
 *
 */

public class IMConnStatusChangeEvent {

    /**
     * IMConnectionListener sets OFConnection's status before posting, so the two agree.
     */
    public OFConnection.Status newStatus;

    public int code; // 1 for reconnect or error, 2 for conflict, 0 others

    public IMConnStatusChangeEvent(OFConnection.Status newStatus, int code) {
        this.newStatus = newStatus;

        this.code = code;
    }
}
