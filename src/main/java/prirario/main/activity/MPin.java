/*
 * Shows one of three forms, chosen by the "login" intent extra: M-pin entry, an emailed OTP, or an
 * email/mobile for password recovery. It posts the entered value to the server with Volley. Every
 * request sends the client key and secret headers, and the pin and OTP requests also send the
 * saved token. Each JSON reply is parsed on the main thread. Status 200 stores profile and
 * settings values in preferences through CommanClass, 504 logs out and returns to Login, and any
 * other status shows the server message. An accepted pin starts UserLoginTask, which logs into the
 * chat server in the background with the saved user_id and token, then starts LiveAppService and
 * opens NavigationDrawerActivity.
 */
package prirario.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import prirario.main.R;
import prirario.main.chat.data.AppSettings;
import prirario.main.chat.service.LiveAppService;
import prirario.main.chat.xmpp.XMPP;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.ForceUpdateChecker;
import prirario.main.network.URL;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

public class MPin extends AppCompatActivity implements View.OnClickListener, ForceUpdateChecker.OnUpdateNeededListener {
    /**
     * Holds the running chat login task. While it is non-null, attemptLogin will not start a
     * second one. It is set back to null when the task finishes or is cancelled.
     */
    private UserLoginTask mAuthTask = null;
    EditText et_pin, et_email_pin;
    Button btn_submit;
    TextView tv_forgot_pin;
    LinearLayout ll_email_pin, activity_mpin, ll_mobile,ll_sign;
    /**
     * Mode read from the "login" intent extra. Both onCreate and the submit click branch on it,
     * comparing it against "login", "pin", "notification" and "otp".
     */
    String login;
    CommanClass cc;
    ProgressBar progressBar;
    ImageView iv_logo;

    PackageInfo pinfo = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin);
        // Supplies the snackbar, toast, connectivity and preference helpers that every request and
        // parser below relies on.
        cc = new CommanClass(this);

        // Keeps the soft keyboard closed when the screen opens, even though an EditText may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must be non-null, because it is compared with equals() here and again on every submit
        // click.
        login = getIntent().getStringExtra("login");

        et_pin = (EditText) findViewById(R.id.et_pin);
        tv_forgot_pin = (TextView) findViewById(R.id.tv_forgot_pin);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        ll_email_pin = (LinearLayout) findViewById(R.id.ll_email_pin);
        activity_mpin = (LinearLayout) findViewById(R.id.activity_mpin);
        ll_mobile = (LinearLayout) findViewById(R.id.ll_mobile);
        ll_sign = (LinearLayout) findViewById(R.id.ll_sign);
        et_email_pin = (EditText) findViewById(R.id.et_email_pin);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);

        // The sign-up link starts hidden, and only the "otp" branch below makes it visible.
        ll_sign.setVisibility(View.GONE);
        ll_sign.setOnClickListener(this);


        // Masking screenLayout keeps only the size bits. The large bucket gets the full logo and
        // normal and small get ic_logo. Any other size, such as xlarge, keeps whatever image the
        // layout sets.
        int size = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:

                iv_logo.setImageResource(R.drawable.logo);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:

                iv_logo.setImageResource(R.drawable.ic_logo);
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:

                iv_logo.setImageResource(R.drawable.ic_logo);
                break;
        }

        // Chooses the visible input. "login" shows only the email/mobile field. "pin" and
        // "notification" show the M-pin field with forgot-pin enabled. "otp" reuses the email
        // field as a numeric OTP box and shows sign-up. Any other value leaves the layout as
        // inflated.
        if (login.equals("login")) {
            tv_forgot_pin.setVisibility(View.INVISIBLE);
            ll_mobile.setVisibility(View.GONE);
            et_email_pin.setTextColor(Color.parseColor("#FFFFFF"));
            ll_email_pin.setVisibility(View.VISIBLE);
        } else if (login.equals("pin") || login.equals("notification")) {
            tv_forgot_pin.setVisibility(View.VISIBLE);
            ll_email_pin.setVisibility(View.GONE);
            et_pin.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (login.equals("otp")) {
            ll_email_pin.setVisibility(View.VISIBLE);
            ll_sign.setVisibility(View.VISIBLE);
            ll_email_pin.setOnClickListener(this);
            et_email_pin.setHint("Email OTP");
            et_email_pin.setTextColor(Color.parseColor("#FFFFFF"));
            et_email_pin.setInputType(InputType.TYPE_CLASS_NUMBER);
            ll_mobile.setVisibility(View.GONE);
            tv_forgot_pin.setVisibility(View.INVISIBLE);
        }

        btn_submit.setOnClickListener(this);

        tv_forgot_pin.setOnClickListener(this);

        // Registers this activity as the listener, so onUpdateNeeded is called back with a store
        // URL when the checker finds that an update is required.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
    }


    @Override
    public void onUpdateNeeded(final String updateUrl) {

        // The dialog is not cancelable, so its Ok button is the only way out; it opens the update
        // URL and closes this screen.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue.")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                redirectStore(updateUrl);
                            }
                        }).create();
        dialog.show();
    }

    private void redirectStore(String updateUrl) {
        // NEW_TASK lets the viewer open in its own task. finish() then removes this screen, so
        // Back does not return to a version that needs updating.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {

        // One handler serves every clickable view, and the view id decides the action.
        switch (v.getId()) {
            case R.id.tv_forgot_pin:
                startActivity(new Intent(MPin.this, ForgotPin.class));
                finish();
                break;
            case R.id.btn_submit:
                if (v != null) {
                    // The keyboard is hidden before validation so it does not cover the snackbar
                    // that may follow.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // The submit action depends on the mode. Pin and notification verify the M-pin,
                // otp verifies the emailed code, and login requests recovery. Each shows the
                // spinner only just before sending, and the reply handlers hide it again.
                if (login.equals("pin") || login.equals("notification")) {
                    String pin = et_pin.getText().toString().trim();
                    if (pin.equals(""))
                        cc.showSnackbar(activity_mpin, "Please enter M-pin");
                    else {
                        if (cc.isConnectingToInternet()) {
                            progressBar.setVisibility(View.VISIBLE);
                            makeJsonUserMpin(pin);
                        }else
                            cc.showSnackbar(activity_mpin,getString(R.string.no_internet));
                    }
                } else if (login.equals("otp")) {
                    String pin = et_email_pin.getText().toString().trim();
                    if (pin.equals(""))
                        cc.showSnackbar(activity_mpin, "Please write email verification otp");
                    else {
                        if (cc.isConnectingToInternet()) {
                            progressBar.setVisibility(View.VISIBLE);
                            makeJsonEmailVerify(pin);
                        } else
                            cc.showSnackbar(activity_mpin, getString(R.string.no_internet));
                    }
                } else if (login.equals("login")) {
                    String email = et_email_pin.getText().toString().trim();
                    // In this branch connectivity is checked before the empty field, so an offline
                    // user sees the no-internet message even when nothing was typed.
                    if (!cc.isConnectingToInternet())
                        cc.showSnackbar(activity_mpin, getString(R.string.no_internet));
                    else if (email.equals(""))
                        cc.showSnackbar(activity_mpin, "Please enter email/mobile number");
                    else {
                        progressBar.setVisibility(View.VISIBLE);
                        makeJsonForgotpassword(email);

                    }
                }
                break;

            case R.id.ll_sign:

                // finish() removes this screen from the back stack, so Back from SignUp does not
                // return here.
                startActivity(new Intent(MPin.this, SignUp.class));
                finish();
                break;
        }
    }

    /**
     * Shows a notice that cannot be cancelled and whose only button closes this activity.
     */
    private void ActivationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Account Activation Message")
                .setCancelable(false)
                .setMessage("Your account will be activated within 24 hours. Thanks for register in Love Winger.")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        finish();
                    }
                })
                .show();
    }

    private void makeJsonEmailVerify(final String otp) {
        // Posts the OTP under the key m_pin with the saved token header, and hands the request to
        // the shared queue with the tag "Temp".
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.register_verifypin,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("register_verifypin", response);
                        jsonParseEmailVerify(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error only the spinner and a generic message change, so the
                // user stays on the form and can submit again.
                cc.showSnackbar(activity_mpin, getString(R.string.ws_error));
                progressBar.setVisibility(View.INVISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("m_pin", otp);


                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseEmailVerify(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            // The spinner is hidden as soon as the reply parses, before any branch, so every
            // outcome below leaves it off.
            progressBar.setVisibility(View.INVISIBLE);
            // On 200 it marks registration as done and copies the profile fields and six
            // notification settings from data into preferences. It then sets islogin and routes on
            // data.m_pin. A missing key throws partway through, after earlier fields are already
            // saved, and the catch only shows an error.
            if (obj.getInt("status_code") == 200) {

                cc.savePrefBoolean("isRegister", false);

                JSONObject jData = obj.getJSONObject("data");

                cc.savePrefString("first_name", jData.getString("first_name"));
                cc.savePrefString("last_name", jData.getString("last_name"));
                cc.savePrefString("email", jData.getString("email"));
                cc.savePrefString("user_id", jData.getString("member_id"));
                cc.savePrefString("jio_id", jData.getString("jio_id"));
                cc.savePrefString("is_edit_gender", jData.getString("is_edit_gender"));
                cc.savePrefString("is_edit_profile", jData.getString("is_edit_profile"));
                cc.savePrefString("user_image", jData.getString("user_image"));
                cc.savePrefString("country", jData.getString("country"));
                cc.savePrefString("percent", jData.getString("profile_percentage"));
                cc.savePrefString("user_mpin", jData.getString("user_mpin"));
                cc.savePrefString("mobile", jData.getString("mobile"));

                JSONObject users_settings = jData.getJSONObject("users_settings");

                cc.savePrefString("message", users_settings.getString("message"));
                cc.savePrefString("matches", users_settings.getString("matches"));
                cc.savePrefString("gift", users_settings.getString("gift"));
                cc.savePrefString("likes", users_settings.getString("likes"));
                cc.savePrefString("crush", users_settings.getString("crush"));
                cc.savePrefString("wave", users_settings.getString("wave"));

                cc.savePrefBoolean("islogin", true);

                // A value of "0" or an empty m_pin means no pin exists yet, so the user creates
                // one. Any other value means a pin exists and must be entered.
                if (jData.getString("m_pin").equals("0") || jData.getString("m_pin").equals("")) {

                    startActivity(new Intent(MPin.this, CreateMpin.class));
                    finish();

                } else {

                    // Restarting MPin with the extra "pin" switches the same screen to M-pin
                    // entry, and finish() drops the OTP instance.
                    startActivity(new Intent(MPin.this, MPin.class).putExtra("login", "pin"));
                    finish();
                }

            }  else if (obj.getInt("status_code") == 504) {
                cc.logoutapp();
                cc.showToast(obj.getString("message"));
                startActivity(new Intent(MPin.this, Login.class));
                finish();
            } else {

                cc.showToast(obj.getString("message"));

            }

        } catch (JSONException e) {
            progressBar.setVisibility(View.INVISIBLE);
            cc.showSnackbar(activity_mpin, getString(R.string.ws_error));
        }
    }

    private void makeJsonUserMpin(final String new_pin) {
        // Every cached response in the shared queue is dropped before the pin is posted.
        AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.user_mpin,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response : user_mpin", response);
                        jsonParseuserPin(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                cc.showSnackbar(activity_mpin, getString(R.string.ws_error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The entered pin is sent as user_pin, and only the server decides whether it
                // matches.
                params.put("user_pin", new_pin);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");

    }

    /**
     * Unlike the other parsers, this one leaves the spinner visible on success. attemptLogin
     * continues the work, and UserLoginTask.onPostExecute hides the spinner.
     */
    private void jsonParseuserPin(String response) {

        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getInt("status_code") == 200) {

                JSONObject jData = obj.getJSONObject("data");
                cc.savePrefString("user_premium", jData.getString("IsMember"));
                cc.savePrefString("is_edit_gender", jData.getString("is_edit_gender"));
                cc.savePrefString("is_edit_profile", jData.getString("is_edit_profile"));
                cc.savePrefString("user_image", jData.getString("user_image"));
                cc.savePrefString("percent", jData.getString("profile_percentage"));

                JSONObject users_settings = jData.getJSONObject("users_settings");

                cc.savePrefString("message", users_settings.getString("message"));
                cc.savePrefString("matches", users_settings.getString("matches"));
                cc.savePrefString("gift", users_settings.getString("gift"));
                cc.savePrefString("likes", users_settings.getString("likes"));
                cc.savePrefString("crush", users_settings.getString("crush"));
                cc.savePrefString("wave", users_settings.getString("wave"));

                // Records in preferences that the pin check passed, before the chat login starts.
                cc.savePrefBoolean("mPin", true);

              // Chat login runs only after the pin is accepted and the settings are stored. It
              // reads user_id and token from the same preferences.
              attemptLogin();

            } else if (obj.getInt("status_code") == 504) {
                cc.logoutapp();
                cc.showToast(obj.getString("message"));
                startActivity(new Intent(MPin.this, Login.class));
                finish();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                cc.showToast(obj.getString("message"));

            }
        } catch (JSONException e) {
            progressBar.setVisibility(View.INVISIBLE);
            cc.showSnackbar(activity_mpin, getString(R.string.ws_error));
        }
    }

    /**
     * Unlike the other two requests, this one sends no token header, only the client key and
     * secret with the email or mobile number.
     */
    private void makeJsonForgotpassword(final String email) {

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.forgot_password,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response:forPassword", response);
                        jsonParseforgotpassword(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cc.showSnackbar(activity_mpin, getString(R.string.ws_error));
                progressBar.setVisibility(View.INVISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("email", email);

                Log.i("request_forgotPassword", params.toString());
                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseforgotpassword(String response) {

        try {
            JSONObject obj = new JSONObject(response);
            progressBar.setVisibility(View.INVISIBLE);
            // On success the user goes back to Login with the server message, and this screen
            // closes.
            if (obj.getInt("status_code") == 200) {

                cc.showToast(obj.getString("message"));
                startActivity(new Intent(MPin.this, Login.class));
                finish();
            } else if (obj.getInt("status_code") == 504) {
                cc.logoutapp();
                cc.showToast(obj.getString("message"));
                startActivity(new Intent(MPin.this, Login.class));
                finish();
            } else
                cc.showToast(obj.getString("message"));
        } catch (JSONException e) {
            progressBar.setVisibility(View.INVISIBLE);
            cc.showSnackbar(activity_mpin, getString(R.string.ws_error));
        }

    }

    /**
     * Returns at once if a task is already running, so repeated successful pin replies cannot
     * start two chat logins at the same time.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        boolean cancel = false;
        View focusView = null;

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.

            mAuthTask = new UserLoginTask();
            // execute runs doInBackground off the main thread, and the Boolean result comes back
            // to onPostExecute on the main thread.
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Uses the Material alert theme on Lollipop and later and the default theme before that. Its
     * button opens the store page only when a connection is available; otherwise it shows the
     * no-internet snackbar.
     */
    private void ForceFullyUpdate() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("New version available.");
        builder.setMessage("Please, update app to new version to coutinue reposting.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cc.isConnectingToInternet()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?id="
                                            + "prirario.main")));
                        } else {
                            cc.showSnackbar(activity_mpin, getString(R.string.no_internet));
                        }
                    }
                })
                .show();
    }

    /**
     * Logs into the chat server with credentials from preferences, using user_id as the user name
     * and the token as the password.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Both values were stored by earlier server replies and are read here off the main
            // thread.
            String mUsername = cc.loadPrefString("user_id");
            String mPassword = cc.loadPrefString("token");

            return login(mPassword, mUsername);
        }

        @Override
        protected void onCancelled() {
            // Clearing the field after a cancel lets attemptLogin start a new task.
            mAuthTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is reset first, so a failed attempt can be retried through attemptLogin.
            mAuthTask = null;
            progressBar.setVisibility(View.INVISIBLE);

            // On success the chat service starts before the main screen opens. This activity then
            // finishes, so Back does not return to pin entry.
            if (success) {
                startService(new Intent(MPin.this, LiveAppService.class));
                Toast.makeText(MPin.this, "You successfully login", Toast.LENGTH_LONG).show();
                startActivity(new Intent(MPin.this,NavigationDrawerActivity.class));
                finish();

            } else {
                Toast.makeText(MPin.this, "Please try again!", Toast.LENGTH_LONG).show();
            }


        }

        // Tries the plain user name first, then retries with the XMPP host appended.
        private boolean login(String pass, String username) {

            // result is set to true before each attempt and reset to false only after both
            // attempts throw. Any XMPP.login call that returns normally therefore counts as
            // success.
            boolean result = false;

            try {

                result = true;
                // The user, password and user name are stored in AppSettings before connecting, so
                // they stay saved even if this attempt throws.
                AppSettings.setUser(MPin.this, username);
                AppSettings.setPassword(MPin.this, pass);
                AppSettings.setUserName(MPin.this, username);
                // The plain user_id is the login name here. The status comes from AppSettings, and
                // username is also passed as the last argument.
                XMPP.getInstance().login(username, pass, AppSettings.getStatus(MPin.this), username);
                // Broadcasts liveapp.loggedin so that receivers registered for that action can
                // react to the new chat session.
                MPin.this.sendBroadcast(new Intent("liveapp.loggedin"));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    result = true;
                    AppSettings.setUser(MPin.this, username);
                    AppSettings.setPassword(MPin.this, pass);
                    AppSettings.setUserName(MPin.this, username);
                    // Second try with the same credentials, but with "@" and XMPP.HOST1 appended
                    // to the user name. For example, user id 42 becomes "42@" followed by that
                    // host value.
                    XMPP.getInstance().login(username + "@" + XMPP.HOST1, pass, AppSettings.getStatus(MPin.this), username);
                    MPin.this.sendBroadcast(new Intent("liveapp.loggedin"));
                    return result;
                } catch (XMPPException e1) {
                    e1.printStackTrace();
                } catch (SmackException e1) {
                    e1.printStackTrace();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Reached only when the retry also threw, so the task reports failure and
                // onPostExecute shows the "Please try again!" toast.
                result = false;

            }
            return result;
        }

    }
}
