/*
 * Feeds the game's board cards into the card-row drawing. Once the hand is done, it dims every
 * board card that is not among the game's winning cards. setGame must be called before the first
 * draw, because all three getters dereference game without a null check.
 */
package com.zaltatec.holdemclose.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zaltatec.holdemclose.poker.Card;
import com.zaltatec.holdemclose.poker.TexasHoldemGame;

import java.util.List;

public class BoardCardsView extends CardRowView {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = BoardCardsView.class.getSimpleName();

    private TexasHoldemGame game;

    public BoardCardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGame(TexasHoldemGame game) {
        this.game = game;
    }

    @Override
    protected List<Card> getCards() {
        return game.getBoardCards();
    }

    @Override
    protected List<Card> getHighlightCards() {
        return game.getWinningCards();
    }

    @Override
    protected boolean shouldHighlight() {
        return game.getState() == TexasHoldemGame.State.HAND_DONE;
    }
}
