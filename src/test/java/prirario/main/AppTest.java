/*
 * Gives each Robolectric UI test a fresh, reset Backend, clears the design library's shared
 * snackbar queue and grants location, storage and camera permissions before it runs, then stops
 * the app's request queue after it. Subclasses seed the backend with member(), put the install in
 * the signed-in state with signIn(), open screens with start(), act through type() and click(),
 * and then poll with waitFor() or nextActivity() until the asynchronous replies have reached the
 * main looper. snackbar() reads the text of the snackbar on show, and readSnackbar() lets it leave
 * so the next one can appear.
 */
package prirario.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import prirario.backend.Backend;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;

/**
 * Starts the backend stand-in (a fresh one each test) and drives screens as a user would, waiting
 * on the main looper for the replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected CommanClass cc;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        // Reset right after start so members, likes or chats from an earlier test never leak into
        // this one.
        backend.reset();
        // a snackbar left showing by an earlier test would hold back this test's ones
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        // Writes to the same preferences the app reads, which is how signIn() takes effect.
        cc = new CommanClass(RuntimeEnvironment.getApplication());
        // Granted up front so the app's permission checks for these pass in every test without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void stopQueue() {
        // Stops the shared Volley queue's dispatchers, so requests still pending at the end of a
        // test are not processed after it.
        AppController.getInstance().getRequestQueue().stop();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once; with 20 ms sleeps this allows roughly 750 polls before
        // failing.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Replies are posted to the main looper from background threads, so it is drained
            // before every check or the condition would never see them.
            shadowOf(Looper.getMainLooper()).idle();
            // Comparing against Boolean.TRUE makes a null result count as not yet met.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The activity the screen starts next, once it has started one. */
    protected static Intent nextActivity(final Activity activity) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass overrides any component already on the intent; setup() takes the activity
        // through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The text of the snackbar shown in this view tree, or null. */
    protected static String snackbar(View view) {
        // A depth-first search from the given view; the first view with the snackbar text id wins.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = snackbar(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    protected static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets a snackbar that was only posted get added to the decor view before the
        // search.
        return snackbar(activity.getWindow().getDecorView());
    }

    /** Lets the snackbar that shows time out and leave, as a user who reads it would: the next one then shows at once. */
    protected static void readSnackbar() {
        // Snackbar.LENGTH_LONG shows for 2.75 s, and its exit takes 0.25 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** A member made by the backend itself: verified, with an M-pin. */
    protected String member(String email, String firstName, String gender, String dob, String city) {
        // Only the given fields vary; the last name, country, password "secret" and pin "1234" are
        // the same for every member, and addMember returns the new member's id.
        Map<String, String> fields = new HashMap<>();
        fields.put("first_name", firstName);
        fields.put("last_name", "Test");
        fields.put("gender", gender);
        fields.put("dob", dob);
        fields.put("city", city);
        fields.put("country", "India");
        return backend.addMember(email, "secret", "1234", fields);
    }

    /** This install signed in as the member, as MPin leaves it. */
    protected void signIn(String userId) {
        // The token comes from the backend, so requests made with these preferences are accepted;
        // premium and both edit flags are set to "0", and mPin true marks the PIN step as done.
        cc.savePrefString("user_id", userId);
        cc.savePrefString("token", backend.token(userId));
        cc.savePrefString("country", "India");
        cc.savePrefString("user_premium", "0");
        cc.savePrefString("is_edit_profile", "0");
        cc.savePrefString("is_edit_gender", "0");
        cc.savePrefBoolean("mPin", true);
    }
}
