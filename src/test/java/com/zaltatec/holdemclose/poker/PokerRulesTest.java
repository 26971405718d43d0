/*
 * Tests the poker rules in two layers: hand ranking through Hand and Card.parseAll, and whole
 * hands played in TexasHoldemGame only by passing GameMessage objects to handleGameMessage. The
 * helpers build those messages, so each game test connects, has both players join, deals a fixed
 * deck with NEW_HAND, then sends actions and checks pot, chips and state. JUnit makes a new
 * instance per test, so each test starts from a fresh game.
 */
package com.zaltatec.holdemclose.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The rules the games rest on. Hands are dealt as a phone that is not host deals them: from the
 * deck in a NEW_HAND message, pocket cards seat by seat (A before B), then the board.
 */
@RunWith(RobolectricTestRunner.class)
public class PokerRulesTest {

    /**
     * UUID(0, 1) compares below UUID(0, 2), so A sorts ahead of B whatever order they join in.
     */
    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);

    /**
     * The Handler needs a main Looper, which the Robolectric runner supplies on the JVM.
     */
    private final TexasHoldemGame game = new TexasHoldemGame(new Handler(Looper.getMainLooper()));

    private void send(UUID uid, GameMessage.Type type, GameMessage.ActionType action, int amount, String text) {
        game.handleGameMessage(new GameMessage(uid, type, action, amount, text));
    }

    /**
     * The amount is the player's total bet level for the round, not the chips added: after the big
     * blind, B's raise to 100 is sent as 100, not 80.
     */
    private void bet(UUID uid, int level) {
        send(uid, GameMessage.Type.PLAYER_ACTION, GameMessage.ActionType.BET, level, "");
    }

    private void startGame() {
        game.connect(false);
        // B joins first: seats follow the uids, not the order of arrival.
        send(B, GameMessage.Type.PLAYER_JOINING, GameMessage.ActionType.NONE, 0, "Bea");
        send(A, GameMessage.Type.PLAYER_JOINING, GameMessage.ActionType.NONE, 0, "Al");
    }

    /**
     * Pocket cards go one at a time seat by seat, then the board: in "2c 3d 2h 3s Ts Jh Qd Kc Ad",
     * A gets 2c 2h, B gets 3d 3s, and the board is Ts Jh Qd Kc Ad.
     */
    private void deal(String deck) {
        send(A, GameMessage.Type.NEW_HAND, GameMessage.ActionType.NONE, 2, deck);
    }

    /** Checks or calls for whoever acts until the hand is done. */
    private void checkDown() {
        // A null actor marks the end of the hand; calling to getToCallAmount is a check when the
        // actor has already matched it, and capping at getMaxBet makes a short stack go all in
        // instead.
        while (game.getCurrentActor() != null) {
            Player actor = game.getCurrentActor();
            bet(actor.getUid(), Math.min(game.getToCallAmount(), actor.getMaxBet()));
        }
    }

    @Test
    public void categoriesAreRecognisedAndRanked() {
        Hand.Category[] categories = Hand.Category.values();
        // Each category's example must be recognised as itself and beat the one before, so the
        // enum runs weakest first.
        for (int i = 0; i < categories.length; i++) {
            Hand example = categories[i].exampleHand();
            assertEquals(categories[i], example.getCategory());
            if (i > 0) {
                assertTrue(example.compareTo(categories[i - 1].exampleHand()) > 0);
            }
        }
        // The best five of seven: the flush beats the straight that the cards also hold.
        Hand best = Hand.best(Card.parseAll("9h 8h 7c 6h 5d 2h Kh"));
        assertEquals(Hand.Category.FLUSH, best.getCategory());
        assertEquals(Card.parseAll("Kh 9h 8h 6h 2h"), best.getCards());
        // Six cards holding two sets: eights with fours makes the full house.
        assertEquals(Hand.Category.FULL_HOUSE, Hand.best(Card.parseAll("8c 8d 4s 4h 4c 8s")).getCategory());
    }

    @Test
    public void kickersAndTheFiveHighStraight() {
        Hand aceKicker = new Hand(Card.parseAll("Kh Ks 2d Ac 7s"));
        // The pair comes first, then kickers high to low; the ace kicker beats the queen below.
        assertEquals(Card.parseAll("Kh Ks Ac 7s 2d"), aceKicker.getCards());
        assertTrue(aceKicker.compareTo(new Hand(Card.parseAll("Kd Kc Qd Jc 9s"))) > 0);
        assertTrue(new Hand(Card.parseAll("9d 9c 4d 4c As")).compareTo(new Hand(Card.parseAll("9h 9s 4h 4s Ks"))) > 0);
        // Equal ranks in different suits tie: suits break no ties.
        assertEquals(0, new Hand(Card.parseAll("Ah Jd 8c 6s 3h")).compareTo(new Hand(Card.parseAll("As Jc 8d 6h 3c"))));

        Hand wheel = new Hand(Card.parseAll("Ah 2d 3c 4s 5h"));
        assertEquals(Hand.Category.STRAIGHT, wheel.getCategory());
        assertEquals(Card.parseAll("5h 4s 3c 2d Ah"), wheel.getCards());
        // In the wheel the ace plays low and is listed last, so it loses to the six-high straight.
        assertTrue(wheel.compareTo(new Hand(Card.parseAll("6h 2d 3c 4s 5h"))) < 0);
        assertEquals(Hand.Category.STRAIGHT_FLUSH, new Hand(Card.parseAll("Ad 2d 3d 4d 5d")).getCategory());
        // A-K-2-3-4 does not wrap round, so it stays high card.
        assertEquals(Hand.Category.HIGH_CARD, new Hand(Card.parseAll("Ah Kd 2c 3s 4h")).getCategory());
    }

    @Test
    public void seatsAndCardsDoNotDependOnArrivalOrder() {
        startGame();
        deal("2c 3d 2h 3s Ts Jh Qd Kc Ad");
        assertEquals(Arrays.asList(game.getPlayer(A), game.getPlayer(B)), game.getPlayers());
        assertEquals(Card.parseAll("2c 2h"), game.getPlayer(A).getPocketCards());
        // A deals first and posts the small blind.
        assertSame(game.getPlayer(A), game.getCurrentActor());
        // 30 is the small blind of 10 plus the big blind of 20.
        assertEquals(30, game.getPotSize());
    }

    @Test
    public void minimumRaise() {
        startGame();
        deal("2c 3d 2h 3s Ts Jh Qd Kc Ad");
        assertEquals(20, game.getToCallAmount());
        // Minimum raise equals the last raise size: 20 plus 20 gives 40; after A's raise of 40 to
        // 60 it is 100, and B's 80 falls short.
        assertEquals(40, game.getToRaiseAmount());
        bet(A, 60);
        assertEquals(60, game.getToCallAmount());
        assertEquals(100, game.getToRaiseAmount());
        // A raise below the minimum is refused: B is still to act.
        bet(B, 80);
        assertEquals(20, game.getPlayer(B).getBet());
        assertSame(game.getPlayer(B), game.getCurrentActor());
        bet(B, 100);
        // B raised 40 to 100, so the next minimum is 140.
        assertEquals(140, game.getToRaiseAmount());
    }

    @Test
    public void splitPot() {
        startGame();
        deal("2c 3d 2h 3s Ts Jh Qd Kc Ad");
        // Both play the board's ace-high straight, so the pockets do not matter and the pot is
        // split evenly.
        checkDown();
        assertEquals(TexasHoldemGame.State.HAND_DONE, game.getState());
        assertEquals(5, game.getBoardCards().size());
        assertEquals(2, game.getWinners().size());
        assertEquals(0, game.getPlayer(A).getNet());
        assertEquals(1000, game.getPlayer(B).getChips());
        assertEquals(Hand.Category.STRAIGHT, game.getPlayer(A).getBestHand().getCategory());
        assertTrue(game.getWinningCards().containsAll(game.getBoardCards()));
    }

    @Test
    public void foldWinAllInCallAndGameOver() {
        startGame();
        // A folds the small blind.
        deal("2c 3d 2h 3s Ts Jh Qd Kc Ad");
        send(A, GameMessage.Type.PLAYER_ACTION, GameMessage.ActionType.FOLD, 0, "");
        assertTrue(game.isWinDueToFolding());
        assertEquals(Arrays.asList(game.getPlayer(B)), game.getWinners());
        assertTrue(game.getWinningCards().isEmpty());
        assertNull(game.getPlayer(A).getBestHand());
        // Folding ends the hand without a showdown, so no best hand is evaluated and A loses only
        // its blind.
        assertEquals(-10, game.getPlayer(A).getNet());

        // Both ready: B deals and posts the small blind, then goes all in for 1010; A calls with
        // its 990 and the 20 that nobody can call go back to B.
        send(A, GameMessage.Type.REQUEST_NEW_HAND, GameMessage.ActionType.NONE, 0, "");
        send(B, GameMessage.Type.REQUEST_NEW_HAND, GameMessage.ActionType.NONE, 0, "");
        deal("Ah 7c Ad 2d 3s 8h 9c Jd Kh");
        // After the fold B holds 1010 and A 990; A gets Ah Ad and wins with the aces, so A ends
        // with 1980 while B keeps the 20 that A could not match.
        bet(B, 1010);
        bet(A, Math.min(game.getToCallAmount(), game.getPlayer(A).getMaxBet()));
        assertEquals(TexasHoldemGame.State.HAND_DONE, game.getState());
        assertEquals(5, game.getBoardCards().size());
        assertEquals(1980, game.getPlayer(A).getChips());
        assertEquals(20, game.getPlayer(B).getChips());
        // B still holds 20, so play goes on.
        assertFalse(game.isGameOver());

        // B's big blind is all B has; A calls and wins it all.
        deal("Ah 7c Ad 2d 3s 8h 9c Jd Kh");
        // B is big blind for 20, which is all of it; A, already in for 10, calls to 20 and the
        // same aces win.
        assertEquals(0, game.getPlayer(B).getChips());
        bet(A, 20);
        assertTrue(game.getPlayer(B).isBroke());
        assertTrue(game.isGameOver());
        assertSame(game.getPlayer(A), game.getGameWinner());
    }

    @Test
    public void messageRoundTrip() {
        GameMessage message = new GameMessage(A, GameMessage.Type.PLAYER_ACTION,
                GameMessage.ActionType.BET, 120, "Al");
        // All five fields must survive serialize then deserialize.
        GameMessage copy = GameMessage.deserialize(message.serialize());
        assertEquals(A, copy.getUid());
        assertEquals(GameMessage.Type.PLAYER_ACTION, copy.getType());
        assertEquals(GameMessage.ActionType.BET, copy.getActionType());
        assertEquals(120, copy.getAmount());
        assertEquals("Al", copy.getText());
    }
}
