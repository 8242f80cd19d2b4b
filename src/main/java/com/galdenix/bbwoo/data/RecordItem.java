package com.galdenix.bbwoo.data;

/**
 * A user in a visitor/like list with the time the record was added.
 */
public class RecordItem {
    private final String time;
    private final long addTime;
    private final User user;

    /**
     * @param time    addTime formatted for display
     * @param addTime the server's add_time, as given
     */
    public RecordItem(String time, long addTime, User user) {
        this.time = time;
        this.addTime = addTime;
        this.user = user;
    }

    public long getAddTime() {
        return addTime;
    }

    public User getUser() {
        return user;
    }
}
