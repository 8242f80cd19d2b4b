/*
 * Carries one int animation id in a public field, set at construction.
 */
package com.galdenix.bbwoo.event;

public class AnimationRequestEvent {

    public int animationId;

    public AnimationRequestEvent(int animationId){
        this.animationId = animationId;
    }

}
