/*
 * Carries one user id string in a public field, set at construction.
 */
package com.galdenix.bbwoo.event;

public class BlockEvent {

    public String userId;

    public BlockEvent(String userId){
        this.userId = userId;
    }

}
