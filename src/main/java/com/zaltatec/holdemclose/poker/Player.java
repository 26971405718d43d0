package com.zaltatec.holdemclose.poker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One seat at the table. Amounts follow the game's betting rounds: bet is what the player has put
 * in during the current round, potContribution what was put in during the earlier rounds of this
 * hand.
 */
public class Player {

    private final UUID uid;
    private final String name;

    int chips;
    int bet;
    int potContribution;
    int chipsAtHandStart;
    boolean folded;
    boolean acted;
    boolean broke;
    boolean isReady;
    Hand bestHand;
    List<Card> pocketCards = new ArrayList<Card>();

    Player(UUID uid, String name, int chips) {
        this.uid = uid;
        this.name = name;
        this.chips = chips;
    }

    public UUID getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public List<Card> getPocketCards() {
        return pocketCards;
    }

    /**
     * The best five of the pocket cards and the board at the showdown; null for a player who
     * folded or before the showdown.
     */
    public Hand getBestHand() {
        return bestHand;
    }

    public boolean isFolded() {
        return folded;
    }

    /**
     * True once a hand has ended with no chips left for this player: out of the game.
     */
    public boolean isBroke() {
        return broke;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setIsReady(boolean isReady) {
        this.isReady = isReady;
    }

    public int getChips() {
        return chips;
    }

    public int getBet() {
        return bet;
    }

    public int getPotContribution() {
        return potContribution;
    }

    public int getTotalBet() {
        return bet + potContribution;
    }

    /**
     * The level this player's bet in the round reaches when all in.
     */
    public int getMaxBet() {
        return bet + chips;
    }

    /**
     * What the last hand won or lost this player.
     */
    public int getNet() {
        return chips - chipsAtHandStart;
    }

    @Override
    public String toString() {
        return name;
    }
}
