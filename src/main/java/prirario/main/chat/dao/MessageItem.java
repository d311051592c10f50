/*
 * Plain holder for one message, its attachment and direction.
 */
package prirario.main.chat.dao;

/**
 * One chat message; date is "yyyy-MM-dd HH:mm:ss".
 */
public class MessageItem {
    public String message;
    public String file;
    public String date;
    public boolean outMessage;
}
