/*
 * Records itself in a static field when the app starts and sets remote config defaults for the
 * three force-update keys. It also builds, on first use, the single Volley RequestQueue that every
 * screen reaches through getInstance().addToRequestQueue.
 */
package prirario.main.network;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The Application: one Volley queue for every screen, the API client credentials that every
 * request sends, and the remote config defaults that ForceUpdateChecker reads.
 */
public class AppController extends Application {
    /**
     * These two constants are sent as the clientkey and clientsecret headers by requests such as
     * WebIn's.
     */
    public static final String client_key = "prirario-android";
    public static final String secrate_key = "9f2c41d7e6b84a13";

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs. The system creates the Application before
        // any activity, so screens can use it.
        mInstance = this;
        Map<String, Object> defaults = new HashMap<>();
        // With these defaults, check() asks for nothing until fetched or replaced config turns the
        // flag on. The default version and store address matter only after that.
        defaults.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, false);
        defaults.put(ForceUpdateChecker.KEY_CURRENT_VERSION, "1.0");
        defaults.put(ForceUpdateChecker.KEY_UPDATE_URL, "https://play.google.com/store/apps/details?id=prirario.main");
        FirebaseRemoteConfig.getInstance().setDefaults(defaults);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // The queue is created on first use with the application context, so it isn't tied to any
        // single activity and outlives screen changes.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The tag is set before the request is queued, so the queue can later cancel all requests
        // with this tag as a group.
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
