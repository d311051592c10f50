/*
 * Checks where Splash sends the user once its start-up wait is over: Login on a new install, MPin
 * in "pin" mode when signed in, MPin in "otp" mode when only registered, nowhere when offline. It
 * also checks that it asks for location and then storage before routing. routeFrom moves the main
 * looper's clock past the wait and returns the first started intent that names an activity,
 * skipping the permission dialog's.
 */
package prirario.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import prirario.main.activity.Login;
import prirario.main.activity.MPin;
import prirario.main.activity.Splash;

/** The route at start. */
public class SplashTest extends AppTest {

    private Intent routeFrom(Splash splash) {
        // Moving the clock three seconds runs the routing that Splash posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // the system's permission dialog is not a route
        while (next != null && next.getComponent() == null) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Null when Splash started no screen.
        return next;
    }

    private Intent route() {
        return routeFrom(Robolectric.buildActivity(Splash.class).setup().get());
    }

    @Test
    public void newInstallGoesToLogin() {
        assertEquals(Login.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void signedInGoesToPinAndRegisteredToOtp() {
        cc.savePrefBoolean("islogin", true);
        Intent pin = route();
        assertEquals(MPin.class.getName(), pin.getComponent().getClassName());
        assertEquals("pin", pin.getStringExtra("login"));

        cc.savePrefBoolean("islogin", false);
        cc.savePrefBoolean("isRegister", true);
        // Each route() builds a new Splash, and it reads the flags as they are now.
        assertEquals("otp", route().getStringExtra("login"));
    }

    @Test
    public void offlineShowsSnackbarAndStays() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Splash reports it is offline and stays put.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNull(routeFrom(splash));
        assertEquals(splash.getString(R.string.no_internet), snackbar(splash));
    }

    @Test
    public void asksLocationThenStorageBeforeRouting() {
        // All three permissions start denied, so Splash has to request them before it routes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.PermissionsRequest location = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, location.requestedPermissions);
        assertNull(routeFrom(splash));

        // The location request uses code 1, and 0 is PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(1, location.requestedPermissions, new int[]{0});
        ShadowActivity.PermissionsRequest storage = shadowOf(splash).getLastRequestedPermission();
        assertEquals(0, storage.requestCode);
        // The storage request uses code 0 and carries two permissions, so two grants are passed.
        splash.onRequestPermissionsResult(0, storage.requestedPermissions, new int[]{0, 0});
        assertEquals(Login.class.getName(), routeFrom(splash).getComponent().getClassName());
    }
}
