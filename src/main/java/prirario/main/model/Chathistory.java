/*
 * Plain data holder for one chat history entry, with public fields set and read directly. bitmap
 * is transient, so Java serialization skips it; outFile and timestamp start at false and 0.
 */
package prirario.main.model;

import android.graphics.Bitmap;

public class Chathistory {

    //model module for chat history
    public String from_id;
    public String to_id;
    public String message;
    public String is_read;
    public String file;
    public Boolean outFile = false;
    public String created_at;
    public String chat_id;
    boolean isNewMessage = false;
    public String opponent;
    public String opponentDisplay;
    public String groupSender;
    public boolean outgoing;
    public boolean outMessage;
    public long timestamp = 0;
    public boolean groupBell;
    public transient Bitmap bitmap;
    public int progress;


}
