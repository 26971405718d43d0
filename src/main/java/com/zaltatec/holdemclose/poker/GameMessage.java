/*
 * Carries one event from a player and turns it into a single comma-separated line and back, so
 * both phones can rebuild the same message from the channel.
 */
package com.zaltatec.holdemclose.poker;

import java.util.UUID;

/**
 * What the players tell the game, passed between phones as one line: the sender's uid, the type,
 * the action, the amount and a text, separated by commas.
 */
public class GameMessage {

    public enum Type {
        PLAYER_JOINING,
        PLAYER_ACTION,
        REQUEST_NEW_HAND,
        PLAYER_LEAVING,
        NEW_HAND
    }

    public enum ActionType {
        NONE,
        FOLD,
        BET
    }

    private final UUID uid;
    private final Type type;
    private final ActionType actionType;
    private final int amount;
    private final String text;

    public GameMessage(UUID uid, Type type, ActionType actionType, int amount, String text) {
        this.uid = uid;
        this.type = type;
        this.actionType = actionType;
        this.amount = amount;
        this.text = text;
    }

    /**
     * Enums go out by their names and a null text as the four letters null; the line must stay
     * free of newlines to travel as one channel line.
     */
    public String serialize() {
        return uid + "," + type + "," + actionType + "," + amount + "," + text;
    }

    public static GameMessage deserialize(String line) {
        // The limit of 5 keeps any commas inside the text, so a line ending in ",0,Ann, Bob" gives
        // the text "Ann, Bob". A line with fewer fields, or with a bad uid, enum name or number,
        // throws instead of returning.
        String[] parts = line.split(",", 5);
        return new GameMessage(
                UUID.fromString(parts[0]),
                Type.valueOf(parts[1]),
                ActionType.valueOf(parts[2]),
                Integer.parseInt(parts[3]),
                parts[4]);
    }

    public UUID getUid() {
        return uid;
    }

    public Type getType() {
        return type;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public int getAmount() {
        return amount;
    }

    public String getText() {
        return text;
    }
}
