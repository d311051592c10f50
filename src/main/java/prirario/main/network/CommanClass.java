/*
 * Wraps one named private SharedPreferences file together with the Context used for connection
 * checks, Snackbars, Toasts and time and date reformatting. Each screen builds its own instance,
 * but all of them read and write the same file, so a value saved by one screen is seen by the
 * rest.
 */
package prirario.main.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import prirario.main.chat.service.LiveAppService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers every screen builds with its Context: stored preferences, the connection check,
 * messages and the chat time column.
 */
public class CommanClass {
    private static final String PREF_NAME = "prirario";
    Context context;
    SharedPreferences preferences;

    public CommanClass(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void savePrefString(String key, String value) {
        // apply() writes to disk in the background but updates the in-memory copy at once, so a
        // load right after a save sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * "" for a key never saved.
     */
    public String loadPrefString(String key) {
        return preferences.getString(key, "");
    }

    public void savePrefBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean loadPrefBoolean(String key) {
        // A key that was never saved reads as false, so flags such as islogin read as not set
        // after logoutapp.
        return preferences.getBoolean(key, false);
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that is present but not
        // connected all count as offline.
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;
    }

    public void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Ends the stored session: every saved value goes and the chat connection is closed, so the
     * next start routes to Login.
     */
    public void logoutapp() {
        // clear() removes every key in the file, not only the session ones, so flags such as
        // isRegister are removed too.
        preferences.edit().clear().apply();
        // Stopping the service ends the chat connection that M-pin sign-in starts.
        context.stopService(new Intent(context, LiveAppService.class));
    }

    /**
     * "HH:mm:ss" to "hh:mm a", e.g. "14:05:00" gives "02:05 PM".
     */
    public String timeFormate(String time) throws ParseException {
        // Text that doesn't parse as HH:mm:ss throws ParseException to the caller. Locale.US keeps
        // the AM/PM marker in English whatever the device language.
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(time));
    }

    /**
     * "yyyy-MM-dd" to "dd MMM yyyy", e.g. "2017-03-09" gives "09 Mar 2017".
     */
    public String dateConvert(String date) throws ParseException {
        // Unparsable text throws ParseException. Locale.US keeps the month abbreviation in
        // English.
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
    }
}
