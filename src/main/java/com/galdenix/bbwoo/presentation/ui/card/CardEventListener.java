/*
 * Card event callbacks; onCardProcessed carries the card's position and its CardAction outcome.
 */
package com.galdenix.bbwoo.presentation.ui.card;

public interface CardEventListener {
    
    void onCardEmpty();
    
    void onCardProcessed(int position, CardAction action);
    
    void onCardProcessing();
    
    void preCardProcess();
}
