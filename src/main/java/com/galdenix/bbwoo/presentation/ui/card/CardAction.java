/*
 * The two outcomes onCardProcessed can report for a card.
 */
package com.galdenix.bbwoo.presentation.ui.card;

public enum CardAction {
    
    LIKE, DISLIKE;

}
