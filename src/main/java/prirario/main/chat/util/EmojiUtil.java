/*
 * Loads a fixed set of emoji codes and drawables once per process. It then turns message text into
 * a Spannable in which each occurrence of a code is covered by an ImageSpan of its drawable, sized
 * to the text size.
 */
package prirario.main.chat.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import prirario.main.R;
import prirario.main.chat.dao.EmojiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each emoji code in a message as its image, sized to the text.
 */
public class EmojiUtil {
    private static EmojiUtil instance;
    private final List<EmojiItem> emojis = new ArrayList<>();

    private EmojiUtil(Context context) {
        add(context, ":)", R.drawable.emoji_smile);
        add(context, ":(", R.drawable.emoji_sad);
        add(context, ";)", R.drawable.emoji_wink);
        add(context, "<3", R.drawable.emoji_heart);
    }

    private void add(Context context, String text, int id) {
        EmojiItem item = new EmojiItem();
        item.emojiText = text;
        item.id = id;
        item.emojiDrawable = context.getResources().getDrawable(id);
        emojis.add(item);
    }

    public static synchronized EmojiUtil getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to an activity.
            instance = new EmojiUtil(context.getApplicationContext());
        }
        return instance;
    }

    public Spannable processEmoji(String text, float textSize) {
        SpannableString spannable = new SpannableString(text);
        for (EmojiItem emoji : emojis) {
            // The search resumes after each match, so ":):)" gets two spans, at 0 and 2.
            for (int start = text.indexOf(emoji.emojiText); start >= 0; start = text.indexOf(emoji.emojiText, start + emoji.emojiText.length())) {
                // A new drawable per span, because one Drawable holds only one set of bounds.
                Drawable drawable = emoji.emojiDrawable.getConstantState().newDrawable();
                drawable.setBounds(0, 0, (int) textSize, (int) textSize);
                spannable.setSpan(new ImageSpan(drawable), start, start + emoji.emojiText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
