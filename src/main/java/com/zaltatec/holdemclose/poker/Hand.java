package com.zaltatec.holdemclose.poker;

import com.zaltatec.holdemclose.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Five cards and their category. The cards are kept in the order they are shown and compared:
 * the biggest group first (the trips of a full house, the pairs of two pair), then the kickers
 * from high to low; a five-high straight shows its ace last.
 */
public class Hand implements Comparable<Hand> {

    /**
     * The categories from lowest to highest.
     */
    public enum Category {
        HIGH_CARD(R.string.high_card, "Ah Jd 8c 6s 3h"),
        ONE_PAIR(R.string.one_pair, "Kh Ks 9d 7c 4s"),
        TWO_PAIR(R.string.two_pair, "Qc Qd 8h 8s 5c"),
        THREE_OF_A_KIND(R.string.three_of_a_kind, "Jh Jc Js 9d 2h"),
        STRAIGHT(R.string.straight, "Td 9c 8h 7s 6d"),
        FLUSH(R.string.flush, "Ah Th 8h 5h 2h"),
        FULL_HOUSE(R.string.full_house, "8c 8d 8s 4h 4c"),
        FOUR_OF_A_KIND(R.string.four_of_a_kind, "9c 9d 9h 9s Kd"),
        STRAIGHT_FLUSH(R.string.straight_flush, "9s 8s 7s 6s 5s"),
        ROYAL_FLUSH(R.string.royal_flush, "Ad Kd Qd Jd Td");

        private final int stringResId;
        private final String example;

        Category(int stringResId, String example) {
            this.stringResId = stringResId;
            this.example = example;
        }

        public int stringResId() {
            return stringResId;
        }

        public Hand exampleHand() {
            return new Hand(Card.parseAll(example));
        }
    }

    private final List<Card> cards;
    private final Category category;

    /**
     * Evaluates exactly five cards.
     */
    public Hand(List<Card> fiveCards) {
        final int[] counts = new int[13];
        for (Card card : fiveCards) {
            counts[card.getRank()]++;
        }
        cards = new ArrayList<Card>(fiveCards);
        // Bigger groups first, then higher ranks.
        Collections.sort(cards, new Comparator<Card>() {
            public int compare(Card a, Card b) {
                if (counts[a.getRank()] != counts[b.getRank()]) {
                    return counts[b.getRank()] - counts[a.getRank()];
                }
                return b.getRank() - a.getRank();
            }
        });

        boolean flush = true;
        for (Card card : cards) {
            flush &= card.getSuit() == cards.get(0).getSuit();
        }
        int top = cards.get(0).getRank();
        boolean distinct = counts[top] == 1;
        boolean straight = distinct && top - cards.get(4).getRank() == 4;
        // A-5-4-3-2: the ace plays low and goes last.
        if (distinct && top == 12 && cards.get(1).getRank() == 3) {
            straight = true;
            cards.add(cards.remove(0));
        }

        int[] groups = new int[5];
        for (int count : counts) {
            groups[count]++;
        }
        if (straight && flush) {
            category = cards.get(0).getRank() == 12 ? Category.ROYAL_FLUSH : Category.STRAIGHT_FLUSH;
        } else if (groups[4] == 1) {
            category = Category.FOUR_OF_A_KIND;
        } else if (groups[3] == 1 && groups[2] == 1) {
            category = Category.FULL_HOUSE;
        } else if (flush) {
            category = Category.FLUSH;
        } else if (straight) {
            category = Category.STRAIGHT;
        } else if (groups[3] == 1) {
            category = Category.THREE_OF_A_KIND;
        } else if (groups[2] == 2) {
            category = Category.TWO_PAIR;
        } else if (groups[2] == 1) {
            category = Category.ONE_PAIR;
        } else {
            category = Category.HIGH_CARD;
        }
    }

    /**
     * The best hand of five among five or more cards.
     */
    public static Hand best(List<Card> cards) {
        Hand best = null;
        int n = cards.size();
        // Leaves out up to two cards; index n leaves out none.
        for (int skip1 = 0; skip1 <= n; skip1++) {
            for (int skip2 = skip1; skip2 <= n; skip2++) {
                List<Card> five = new ArrayList<Card>();
                for (int i = 0; i < n; i++) {
                    if (i != skip1 && i != skip2) {
                        five.add(cards.get(i));
                    }
                }
                if (five.size() == 5) {
                    Hand hand = new Hand(five);
                    if (best == null || hand.compareTo(best) > 0) {
                        best = hand;
                    }
                }
            }
        }
        return best;
    }

    public List<Card> getCards() {
        return cards;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Compares the category, then the ranks in the order shown.
     */
    public int compareTo(Hand other) {
        if (category != other.category) {
            return category.compareTo(other.category);
        }
        for (int i = 0; i < 5; i++) {
            int diff = rankOrder(i) - other.rankOrder(i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private int rankOrder(int position) {
        // The ace of a five-high straight counts below the two.
        int rank = cards.get(position).getRank();
        boolean straight = category == Category.STRAIGHT || category == Category.STRAIGHT_FLUSH;
        return straight && position == 4 && rank == 12 ? -1 : rank;
    }
}
