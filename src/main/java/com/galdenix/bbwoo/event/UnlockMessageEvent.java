/*
 * Carries one id; the constructor's userId argument is stored as friendId.
 */
package com.galdenix.bbwoo.event;

public class UnlockMessageEvent {

    public String friendId;

    public UnlockMessageEvent(String userId){
        this.friendId = userId;
    }

}
