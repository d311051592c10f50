/*
 * Used builder-style: with(context) makes a checker, onUpdateNeeded sets the callback, and check()
 * reads the remote config values. Until fetched config is available those are AppController's
 * defaults. The callback receives the store address only when the update flag is true and the
 * required version is newer than the installed versionName.
 */
package prirario.main.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Compares the version that remote config requires with this app's own and, when the required
 * one is newer, hands the store address to the listener.
 */
public class ForceUpdateChecker {
    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    private final Context context;
    /**
     * This is optional; if it is never set, check() still compares versions but tells nobody.
     */
    private OnUpdateNeededListener onUpdateNeededListener;

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener listener) {
        this.onUpdateNeededListener = listener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // When the flag is false the versions are never compared, so a raised version alone
        // doesn't prompt anyone.
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String requiredVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            // For example, a required "1.0" against an installed "1.0" compares equal, so nothing
            // happens.
            if (isNewer(requiredVersion, getAppVersion()) && onUpdateNeededListener != null) {
                onUpdateNeededListener.onUpdateNeeded(remoteConfig.getString(KEY_UPDATE_URL));
            }
        }
    }

    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Dotted numbers compared part by part, e.g. "1.10" is newer than "1.9"; a missing part is 0.
     */
    static boolean isNewer(String required, String own) {
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character.
        String[] a = required.split("\\."), b = own.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // The shorter list is padded with 0s. For "2" against "2.0.1": 2 equals 2, 0 equals 0,
            // then 0 is less than 1, so the result is false.
            int x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                // The first part that differs decides. If every part is equal the result is false,
                // so matching versions never prompt an update.
                return x > y;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            // Spaces around a part are ignored, and anything that doesn't parse counts as 0. For
            // example, "1.2a" against "1.0" gives 1,0 against 1,0, which is not newer, and a part
            // too large for an int also becomes 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
