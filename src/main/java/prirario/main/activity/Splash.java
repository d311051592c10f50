/*
 * Startup screen. It shows a logo sized to the screen class. On Android M and later it first asks
 * for location and then storage permission, each step starting the next; earlier versions go
 * straight to a two-second timer. When the timer ends, stored boolean preferences decide whether
 * MPin (in "pin" or "otp" mode) or Login opens next. Without a connection it only shows a
 * snackbar.
 */
package prirario.main.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.network.CommanClass;

public class Splash extends AppCompatActivity {
    /*Widget component*/
    ProgressBar progress_bar;
    LinearLayout activity_splash;
    ImageView iv_splash_image;
    TextView tv_text;
    /*Class component*/
    CommanClass cc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        cc = new CommanClass(Splash.this);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        activity_splash = (LinearLayout) findViewById(R.id.activity_splash);
        iv_splash_image = (ImageView) findViewById(R.id.iv_splash_image);
        tv_text = (TextView) findViewById(R.id.tv_text);
        // The label text is set in code rather than in the layout.
        tv_text.setText("OVE 'N'");
        // Small and normal screens use the small logo and large screens the full one; any other
        // size keeps the layout's image.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                iv_splash_image.setImageResource(R.drawable.ic_logo_winger_text_small);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                iv_splash_image.setImageResource(R.drawable.ic_logo_winger_text_small);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                iv_splash_image.setImageResource(R.drawable.ic_logo_winger_text);
                break;
        }
        // Runtime permissions exist only from M. Below that they are granted at install, so the
        // timer starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkGPSPermission();
        } else {
            count();
        }
    }

    private void count() {
        // Runs 2000 ms with 1000 ms ticks. onTick is empty, so only onFinish matters and routing
        // waits the full two seconds.
        new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // With no connection the snackbar is shown and no screen is started, so the user
                // stays on the splash.
                if (cc.isConnectingToInternet()) {
                    // An "mPin" or "islogin" flag outranks "isRegister", so a logged-in user
                    // always goes to PIN entry.
                    if (cc.loadPrefBoolean("mPin") || cc.loadPrefBoolean("islogin")) {
                        // The "login" extra tells MPin which mode to use: "pin" here, "otp" for a
                        // registered user who has not logged in.
                        Intent mIntent = new Intent(Splash.this, MPin.class).putExtra("login", "pin");
                        startActivity(mIntent);
                        finish();
                    } else {
                        if (cc.loadPrefBoolean("isRegister")) {
                            startActivity(new Intent(Splash.this, MPin.class).putExtra("login", "otp"));
                            finish();
                        } else {
                            // With none of the three flags set, the user is sent to Login.
                            startActivity(new Intent(Splash.this, Login.class));
                            finish();
                        }
                    }
                } else {
                    cc.showSnackbar(activity_splash, getString(R.string.no_internet));
                }
            }
        }.start();
    }


    @TargetApi(Build.VERSION_CODES.M)
    public void checkGPSPermission() {
        // Request code 1 routes the answer to case 1 of onRequestPermissionsResult, which goes on
        // to the storage check.
        int gpsPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (gpsPermission != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request, so no rationale is shown before asking again.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else {
            // Location is already granted, so the chain moves straight on to storage.
            checkReadWritePermission();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void checkReadWritePermission() {
        // Only WRITE_EXTERNAL_STORAGE is checked, and it alone decides whether to ask or to start
        // the timer.
        int hasWritePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Asks for write and read together under code 0, whose result starts the timer.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                // In the rationale branch each storage permission is asked for separately, both
                // under code 0, so case 0 handles whichever result arrives.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        } else {

            // Storage is already granted, so the timer starts.
            count();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Only the first result is checked. A denial shows a snackbar and leaves the user on
                // the splash with no routing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    count();
                } else {
                    cc.showSnackbar(activity_splash, "Please allow the permission for better performance");
                }
                break;
            case 1:
                // A location grant goes on to the storage step; a denial ends the chain here with
                // a snackbar.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkReadWritePermission();
                } else {
                    cc.showSnackbar(activity_splash, "Please accept GPS permission for better application performance");
                }
                break;
            // Unknown request codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }
}
