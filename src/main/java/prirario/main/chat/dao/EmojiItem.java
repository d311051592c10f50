/*
 * Mutable public-field record tying text to a drawable, id and nullable group.
 */
package prirario.main.chat.dao;

import android.graphics.drawable.Drawable;

public class EmojiItem {
	public String emojiText;
	public int id;
	public Drawable emojiDrawable;
	public Integer emojiGroup;

}
