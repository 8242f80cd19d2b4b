/*
 * Supplies the card view for each User in the queue. Placeholder users get a new EmptyCard or
 * NetErrorCard, and every other user gets a PlayCardView, reusing convertView when it already is
 * one.
 */
package com.galdenix.bbwoo.presentation.ui.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galdenix.bbwoo.data.EmptyFadePeople;
import com.galdenix.bbwoo.data.NetErrorFadePeople;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.util.CommonLib;

public class CardQueueAdapter extends ArrayAdapter<User> {

    private LayoutInflater inflater;

    public CardQueueAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the end yield null instead of a view.
        if (position >= getCount()) {
            return null;
        }
        User user = getItem(position);
        // Placeholder cards are built anew on every call and are never recycled.
        if (CommonLib.empty(user) || user instanceof EmptyFadePeople) {
            return new EmptyCard(getContext());
        } else if (user instanceof NetErrorFadePeople) {
            return new NetErrorCard(getContext());
        }
        View playCardView;
        // Only a newly built PlayCardView gets a CardViewHolder tag; a recycled PlayCardView is
        // resolved through that tag, and any other view (an empty or error card) is not reused.
        if (!(convertView instanceof PlayCardView)) {
            playCardView = new PlayCardView(getContext());
            CardViewHolder cardViewHolder = new CardViewHolder();
            cardViewHolder.cardView = playCardView;
            convertView = playCardView;
            convertView.setTag(cardViewHolder);
        } else {
            CardViewHolder cardViewHolder = (CardViewHolder) convertView.getTag();
            playCardView = cardViewHolder.cardView;
        }
        return playCardView;
    }
    
    /**
     * Stored as the tag of each newly built PlayCardView so that a recycled one can be recovered
     * from its tag.
     */
    private class CardViewHolder {
        public View cardView;
    }
    
}
