/*
 * Carries a success flag and a message string in public fields set by the constructor.
 */
package com.galdenix.bbwoo.event;

public class PurchaseDoneEvent {

    public boolean isSuccess;

    public String message;

    public PurchaseDoneEvent(boolean isSuccess, String message){
        this.isSuccess = isSuccess;
        this.message = message;
    }

}
