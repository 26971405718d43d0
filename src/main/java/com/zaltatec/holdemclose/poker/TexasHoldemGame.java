package com.zaltatec.holdemclose.poker;

import android.os.Handler;
import android.util.Log;

import com.zaltatec.holdemclose.TexasHoldemActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;

/**
 * No-limit Texas Hold'em driven only by game messages, so that two phones handed the same
 * messages reach the same state. The host shuffles and deals; a game that is not host deals the
 * deck that the host's NEW_HAND message carries. Every change is reported to the handler as
 * MESSAGE_UI_UPDATE.
 */
public class TexasHoldemGame {
    private static final String LOG_TAG = TexasHoldemGame.class.getSimpleName();

    public static final int STARTING_CHIPS = 1000;
    public static final int SMALL_BLIND = 10;
    public static final int BIG_BLIND = 20;

    public enum State {
        NOT_STARTED,
        PRE_FLOP,
        FLOP,
        TURN,
        RIVER,
        HAND_DONE
    }

    private final Handler handler;
    private final Random random = new Random();

    // Seated in the order of their uids
    private final List<Player> players = new ArrayList<Player>();
    private final List<Card> boardCards = new ArrayList<Card>();
    private List<Card> deck = new ArrayList<Card>();
    private List<Player> winners = new ArrayList<Player>();
    private List<Card> winningCards = new ArrayList<Card>();

    private boolean isHost;
    private boolean started;
    private boolean winDueToFolding;
    private int handCount;
    private State state = State.NOT_STARTED;
    private Player dealer;
    private Player currentActor;
    // The highest bet of the round, and the least that a raise adds to it
    private int toCall;
    private int raiseIncrement;

    public TexasHoldemGame(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts an empty game; the host deals the hands.
     */
    public void connect(boolean isHost) {
        reset();
        this.isHost = isHost;
        updateUi();
    }

    /**
     * Clears the game back to not started.
     */
    public void disconnect() {
        reset();
        updateUi();
    }

    private void reset() {
        players.clear();
        boardCards.clear();
        winners = new ArrayList<Player>();
        winningCards = new ArrayList<Card>();
        started = false;
        winDueToFolding = false;
        handCount = 0;
        state = State.NOT_STARTED;
        dealer = null;
        currentActor = null;
        toCall = 0;
        raiseIncrement = 0;
    }

    public void handleGameMessage(GameMessage message) {
        Player sender = getPlayer(message.getUid());
        switch (message.getType()) {
        case PLAYER_JOINING:
            if (sender == null) {
                players.add(new Player(message.getUid(), message.getText(), STARTING_CHIPS));
                // Seats follow the uids, so every phone seats the players alike, whatever order
                // their joining messages arrive in.
                Collections.sort(players, new Comparator<Player>() {
                    public int compare(Player a, Player b) {
                        return a.getUid().compareTo(b.getUid());
                    }
                });
                if (isHost && !started && players.size() >= 2) {
                    dealNewHand();
                }
            }
            break;
        case PLAYER_ACTION:
            if (sender != null && sender == currentActor) {
                act(sender, message.getActionType(), message.getAmount());
            }
            break;
        case REQUEST_NEW_HAND:
            if (sender != null) {
                sender.setIsReady(true);
                if (isHost && state == State.HAND_DONE && !isGameOver() && allReady()) {
                    dealNewHand();
                }
            }
            break;
        case PLAYER_LEAVING:
            if (sender != null) {
                players.remove(sender);
                if (sender == currentActor) {
                    currentActor = null;
                }
            }
            break;
        case NEW_HAND:
            if (!isHost) {
                // The host counts its players into the message: a different count here would
                // seat the cards otherwise.
                if (message.getAmount() == players.size()) {
                    deal(Card.parseAll(message.getText()));
                } else {
                    handler.obtainMessage(TexasHoldemActivity.MESSAGE_SYNC_ERROR).sendToTarget();
                }
            }
            break;
        }
        updateUi();
    }

    private void updateUi() {
        handler.obtainMessage(TexasHoldemActivity.MESSAGE_UI_UPDATE).sendToTarget();
    }

    private boolean allReady() {
        for (Player player : players) {
            if (!player.isBroke() && !player.isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shuffles, deals, and hands the deck to the handler to be sent to the other players.
     */
    private void dealNewHand() {
        List<Card> shuffled = new ArrayList<Card>();
        for (int i = 0; i < 52; i++) {
            shuffled.add(new Card(i % 13, i / 13));
        }
        Collections.shuffle(shuffled, random);
        StringBuilder text = new StringBuilder();
        for (Card card : shuffled) {
            text.append(text.length() == 0 ? "" : " ").append(card);
        }
        deal(shuffled);
        handler.obtainMessage(TexasHoldemActivity.MESSAGE_BROADCAST_NEW_HAND, text.toString())
                .sendToTarget();
    }

    /**
     * Deals the given deck: two pocket cards to each player holding chips, seat by seat, then the
     * board from what is left; the dealer button moves one seat each hand.
     */
    private void deal(List<Card> cards) {
        deck = new ArrayList<Card>(cards);
        started = true;
        boardCards.clear();
        winners = new ArrayList<Player>();
        winningCards = new ArrayList<Card>();
        winDueToFolding = false;

        List<Player> seated = new ArrayList<Player>();
        for (Player player : players) {
            player.pocketCards = new ArrayList<Card>();
            player.bet = 0;
            player.potContribution = 0;
            player.chipsAtHandStart = player.chips;
            player.bestHand = null;
            player.acted = false;
            player.isReady = false;
            player.folded = player.broke;
            if (!player.broke) {
                seated.add(player);
            }
        }
        for (int i = 0; i < 2; i++) {
            for (Player player : seated) {
                player.pocketCards.add(deck.remove(0));
            }
        }

        // Heads-up, the dealer posts the small blind and acts first before the flop.
        int dealerSeat = handCount++ % seated.size();
        dealer = seated.get(dealerSeat);
        Player smallBlind = seated.get(seated.size() == 2 ? dealerSeat : (dealerSeat + 1) % seated.size());
        Player bigBlind = seated.get((seated.indexOf(smallBlind) + 1) % seated.size());
        postBlind(smallBlind, SMALL_BLIND);
        postBlind(bigBlind, BIG_BLIND);
        toCall = Math.max(smallBlind.bet, bigBlind.bet);
        raiseIncrement = BIG_BLIND;
        state = State.PRE_FLOP;
        moveOn(bigBlind);
    }

    private void postBlind(Player player, int blind) {
        player.bet = Math.min(blind, player.chips);
        player.chips -= player.bet;
    }

    /**
     * A BET's amount is the level that the player's bet in this round goes to: the amount to call,
     * at least the minimum raise, or all in. An amount above the player's maximum is all in.
     */
    private void act(Player player, GameMessage.ActionType actionType, int amount) {
        if (actionType == GameMessage.ActionType.FOLD) {
            player.folded = true;
        } else if (actionType == GameMessage.ActionType.BET) {
            int level = Math.min(amount, player.getMaxBet());
            if (level != player.getMaxBet() && level != toCall && level < getToRaiseAmount()) {
                Log.w(LOG_TAG, "Ignored a bet of " + amount + " from " + player);
                return;
            }
            if (level > toCall) {
                raiseIncrement = Math.max(raiseIncrement, level - toCall);
                toCall = level;
                // A raise asks everyone else to act again.
                for (Player other : players) {
                    other.acted = false;
                }
            }
            player.chips -= level - player.bet;
            player.bet = level;
        } else {
            return;
        }
        player.acted = true;

        List<Player> inHand = getPlayersInHand();
        if (inHand.size() == 1) {
            finishHand(true);
        } else {
            moveOn(player);
        }
    }

    /**
     * Finds the next player to act after the given one; when nobody is left to act, the betting
     * round ends and the next card comes, up to the showdown.
     */
    private void moveOn(Player after) {
        currentActor = nextActor(after);
        while (currentActor == null) {
            if (state == State.RIVER) {
                finishHand(false);
                return;
            }
            for (Player player : players) {
                player.potContribution += player.bet;
                player.bet = 0;
                player.acted = false;
            }
            toCall = 0;
            raiseIncrement = BIG_BLIND;
            boardCards.add(deck.remove(0));
            if (state == State.PRE_FLOP) {
                boardCards.add(deck.remove(0));
                boardCards.add(deck.remove(0));
            }
            state = State.values()[state.ordinal() + 1];
            currentActor = nextActor(dealer);
        }
    }

    private Player nextActor(Player after) {
        int seat = players.indexOf(after);
        for (int i = 1; i <= players.size(); i++) {
            Player player = players.get((seat + i) % players.size());
            if (!player.folded && player.chips > 0
                    && (player.bet < toCall || !player.acted && othersCanBet(player))) {
                return player;
            }
        }
        return null;
    }

    private boolean othersCanBet(Player player) {
        for (Player other : getPlayersInHand()) {
            if (other != player && other.chips > 0) {
                return true;
            }
        }
        return false;
    }

    private List<Player> getPlayersInHand() {
        List<Player> inHand = new ArrayList<Player>();
        for (Player player : players) {
            if (!player.folded) {
                inHand.add(player);
            }
        }
        return inHand;
    }

    /**
     * Pays the pot level by level: each level goes to the best hands among the players who put
     * in at least that much, split evenly, so an uncalled bet goes back to its owner.
     */
    private void finishHand(boolean byFolding) {
        state = State.HAND_DONE;
        currentActor = null;
        winDueToFolding = byFolding;
        List<Player> inHand = getPlayersInHand();
        if (!byFolding) {
            for (Player player : inHand) {
                List<Card> cards = new ArrayList<Card>(player.pocketCards);
                cards.addAll(boardCards);
                player.bestHand = Hand.best(cards);
            }
        }

        TreeSet<Integer> levels = new TreeSet<Integer>();
        for (Player player : players) {
            levels.add(player.getTotalBet());
        }
        int previous = 0;
        for (int level : levels.tailSet(1)) {
            int amount = 0;
            for (Player player : players) {
                amount += Math.min(player.getTotalBet(), level) - Math.min(player.getTotalBet(), previous);
            }
            List<Player> levelWinners = new ArrayList<Player>();
            for (Player player : inHand) {
                if (player.getTotalBet() >= level) {
                    int comparison = levelWinners.isEmpty() || byFolding ? 1
                            : player.bestHand.compareTo(levelWinners.get(0).bestHand);
                    if (comparison > 0) {
                        levelWinners.clear();
                    }
                    if (comparison >= 0) {
                        levelWinners.add(player);
                    }
                }
            }
            for (int i = 0; i < levelWinners.size(); i++) {
                // An odd chip goes to the first winners in seat order.
                levelWinners.get(i).chips += amount / levelWinners.size()
                        + (i < amount % levelWinners.size() ? 1 : 0);
            }
            if (previous == 0) {
                winners = levelWinners;
            }
            previous = level;
        }

        if (!byFolding) {
            for (Player winner : winners) {
                winningCards.addAll(winner.bestHand.getCards());
            }
        }
        for (Player player : players) {
            player.broke = player.chips == 0;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * True once a first hand has been dealt.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * True when a hand is done and one player holds every chip.
     */
    public boolean isGameOver() {
        return getGameWinner() != null;
    }

    public Player getGameWinner() {
        Player winner = null;
        if (state == State.HAND_DONE) {
            for (Player player : players) {
                if (player.chips > 0) {
                    if (winner != null) {
                        return null;
                    }
                    winner = player;
                }
            }
        }
        return winner;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public Player getPlayer(UUID uid) {
        for (Player player : players) {
            if (player.getUid().equals(uid)) {
                return player;
            }
        }
        return null;
    }

    /**
     * The player to act, or null when nobody is.
     */
    public Player getCurrentActor() {
        return currentActor;
    }

    public List<Card> getBoardCards() {
        return boardCards;
    }

    /**
     * The winners of the last hand; empty until it is done.
     */
    public List<Player> getWinners() {
        return winners;
    }

    /**
     * The cards of the winning hands at a showdown; empty otherwise.
     */
    public List<Card> getWinningCards() {
        return winningCards;
    }

    public boolean isWinDueToFolding() {
        return winDueToFolding;
    }

    /**
     * The highest bet of the round.
     */
    public int getToCallAmount() {
        return toCall;
    }

    /**
     * The smallest level that a raise may take the round's bet to.
     */
    public int getToRaiseAmount() {
        return toCall + raiseIncrement;
    }

    public int getPotSize() {
        int pot = 0;
        for (Player player : players) {
            pot += player.getTotalBet();
        }
        return pot;
    }
}
