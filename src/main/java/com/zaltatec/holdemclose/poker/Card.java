package com.zaltatec.holdemclose.poker;

import java.util.ArrayList;
import java.util.List;

/**
 * One playing card. Ranks run from 0 (two) to 12 (ace) and suits from 0 to 3 (clubs, diamonds,
 * hearts, spades); a card is written as two letters, such as "Ah" or "Tc".
 */
public class Card {

    private static final String RANKS = "23456789TJQKA";
    private static final String SUITS = "cdhs";

    private final int rank;
    private final int suit;

    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    /**
     * Reads a card from its two letters, such as "Ah".
     */
    public static Card parse(String code) {
        return new Card(RANKS.indexOf(code.charAt(0)), SUITS.indexOf(code.charAt(1)));
    }

    /**
     * Reads cards written one after another with a space between, such as "Ah Tc".
     */
    public static List<Card> parseAll(String codes) {
        List<Card> cards = new ArrayList<Card>();
        for (String code : codes.split(" ")) {
            cards.add(parse(code));
        }
        return cards;
    }

    public int getRank() {
        return rank;
    }

    public int getSuit() {
        return suit;
    }

    /**
     * Index 0..51, suit by suit: the drawables card_setN_00..51 are the faces in this order.
     */
    public int toIndex() {
        return suit * 13 + rank;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Card && ((Card) o).toIndex() == toIndex();
    }

    @Override
    public int hashCode() {
        return toIndex();
    }

    @Override
    public String toString() {
        return "" + RANKS.charAt(rank) + SUITS.charAt(suit);
    }
}
