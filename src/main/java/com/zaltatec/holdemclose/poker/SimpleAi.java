package com.zaltatec.holdemclose.poker;

import java.util.ArrayList;
import java.util.List;

/**
 * The practice opponent: raises with strong cards, checks or calls with fair ones or when the
 * call is cheap, and folds the rest.
 */
public class SimpleAi {

    /**
     * A legal action for the game's current actor.
     */
    public static GameMessage simulateAction(TexasHoldemGame game) {
        Player player = game.getCurrentActor();
        int toCall = game.getToCallAmount();
        double strength = getStrength(player.getPocketCards(), game.getBoardCards());

        GameMessage.ActionType action = GameMessage.ActionType.BET;
        int amount = Math.min(toCall, player.getMaxBet());
        if (strength >= 0.75 && player.getMaxBet() > toCall) {
            amount = Math.min(game.getToRaiseAmount(), player.getMaxBet());
        } else if (player.getBet() < toCall && strength < 0.4
                && toCall - player.getBet() > TexasHoldemGame.BIG_BLIND) {
            action = GameMessage.ActionType.FOLD;
            amount = 0;
        }
        return new GameMessage(player.getUid(), GameMessage.Type.PLAYER_ACTION, action, amount, "");
    }

    /**
     * From 0 to 1: before the flop from the pocket cards' ranks, after it from the best hand's
     * category.
     */
    private static double getStrength(List<Card> pocketCards, List<Card> boardCards) {
        if (boardCards.isEmpty()) {
            int high = Math.max(pocketCards.get(0).getRank(), pocketCards.get(1).getRank());
            int low = Math.min(pocketCards.get(0).getRank(), pocketCards.get(1).getRank());
            return high == low ? 0.6 + high / 30.0 : (high + low) / 24.0;
        }
        List<Card> cards = new ArrayList<Card>(pocketCards);
        cards.addAll(boardCards);
        return (Hand.best(cards).getCategory().ordinal() + 2) / 6.0;
    }
}
