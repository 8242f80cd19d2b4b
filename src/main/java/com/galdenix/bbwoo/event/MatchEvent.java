package com.galdenix.bbwoo.event;

/**
 * This event is sent out if the user and another user match each other
 */

public class MatchEvent {

    /**
     * Id of the new match, stored as passed to the constructor.
     */
    public String matchId;

    public MatchEvent(String matchId){
        this.matchId = matchId;
    }

}
