/*
 * Reads and writes the chat account in its own private preferences file; every setter saves in the
 * background through apply.
 */
package prirario.main.chat.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat account of this install: user, password, display name and presence status.
 */
public class AppSettings {
    /**
     * Opened on each call; all methods share the file named chat_settings.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
    }

    public static void setUser(Context context, String user) {
        prefs(context).edit().putString("user", user).apply();
    }

    public static String getUser(Context context) {
        // User and password read as empty strings when never set, while status falls back to
        // "Available".
        return prefs(context).getString("user", "");
    }

    public static void setPassword(Context context, String password) {
        prefs(context).edit().putString("password", password).apply();
    }

    public static String getPassword(Context context) {
        return prefs(context).getString("password", "");
    }

    public static void setUserName(Context context, String userName) {
        prefs(context).edit().putString("user_name", userName).apply();
    }

    public static String getStatus(Context context) {
        return prefs(context).getString("status", "Available");
    }
}
