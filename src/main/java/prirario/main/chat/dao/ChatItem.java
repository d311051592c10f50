/*
 * Holds one conversation's partner address and shown name as public fields.
 */
package prirario.main.chat.dao;

/**
 * One conversation: the partner's chat address and display name.
 */
public class ChatItem {
    public String opponent;
    public String opponentDisplay;
}
