/*
 * Shows a Hand's cards in the card row with no dimming. shouldHighlight is always false and the
 * highlight list is empty, so every face is drawn with its filter cleared. Fewer than five cards
 * are padded with outlines by the parent. setHand must be called before the first draw, since
 * getCards dereferences hand directly.
 */
package com.zaltatec.holdemclose.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zaltatec.holdemclose.poker.Card;
import com.zaltatec.holdemclose.poker.Hand;

import java.util.ArrayList;
import java.util.List;

public class HandCardsView extends CardRowView {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = HandCardsView.class.getSimpleName();

    private Hand hand;

    public HandCardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHand(Hand hand) {
        this.hand = hand;
    }

    @Override
    protected List<Card> getCards() {
        return hand.getCards();
    }

    @Override
    protected List<Card> getHighlightCards() {
        return new ArrayList<Card>();
    }

    @Override
    protected boolean shouldHighlight() {
        return false;
    }
}
