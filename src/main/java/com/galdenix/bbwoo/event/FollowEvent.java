package com.galdenix.bbwoo.event;

/**
 * This event is posted if the user follows or un-follows a person
 *
 */

public class FollowEvent {

    public String userId;
    /**
     * True after a follow, false after an un-follow of userId.
     */
    public boolean isFollow;

    public FollowEvent(String userId, boolean isFollow){
        this.userId = userId;
        this.isFollow = isFollow;
    }
}
