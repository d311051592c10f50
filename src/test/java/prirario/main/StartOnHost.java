/*
 * Boots Splash as a phone would, moves its clock three seconds so it routes, and builds the
 * activity it started with the same intent. It then prints that screen's name and every visible
 * non-empty text on it, depth first and indented, to standard output.
 */
package prirario.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import prirario.main.activity.Splash;

/**
 * The start command (README): with the backend stand-in running, launches Splash as a phone
 * would, permissions granted, lets it route and prints the screen it lands on.
 */
public class StartOnHost extends AppTest {

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // When Splash started nothing, for example when offline, Splash itself is printed.
        if (next != null) {
            // The class is looked up by the intent's component name, so whatever activity Splash
            // picked is built with its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        StringBuilder out = new StringBuilder("Landed on " + screen.getClass().getSimpleName() + ":\n");
        texts(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }
}
