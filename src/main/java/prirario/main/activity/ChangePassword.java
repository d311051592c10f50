/*
 * One screen serves two flows, chosen by the "password" intent extra. The exact value "change
 * password" edits the account password, and any other value shows M-Pin labels. Submit checks the
 * three fields locally, then posts the old and new values to the matching endpoint with client
 * key, secret and stored token headers, and shows a progress dialog while it waits. The
 * status_code in the JSON reply decides the exit: 200 opens Setting, 504 logs out and opens Login,
 * and any other code only shows the server message. Each step reads title again, so it must be set
 * in onCreate before any click.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity implements View.OnClickListener {
    CommanClass cc;
    Toolbar toolbar;
    ProgressDialog mProgressBar;
    EditText et_old_password, et_new_password, et_confirm_password;
    Button btn_submit;
    TextView tv_forgot_pin;
    String title;
    LinearLayout change_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        cc = new CommanClass(ChangePassword.this);
        // The later equals calls are made on this value, so the launching screen must supply the
        // extra.
        title = getIntent().getStringExtra("password");
        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The back arrow only finishes the screen; nothing entered is sent or kept.
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_red_back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
        tv_forgot_pin = (TextView) findViewById(R.id.tv_forgot_pin);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        change_password = (LinearLayout) findViewById(R.id.change_password);

        // Only the exact string "change password" picks the password labels. Every other value,
        // "change pin" included, gets the M-Pin labels.
        if (title.equals("change password")) {
            tv_forgot_pin.setText("Change Password");
            et_old_password.setHint("Old password");
            et_new_password.setHint("New password");
            et_confirm_password.setHint("Confirm new password");

        } else {
            tv_forgot_pin.setText("Change M-Pin");
            et_old_password.setHint("Old M-pin");
            et_new_password.setHint("New M-pin");
            et_confirm_password.setHint("Confirm new M-pin");

        }
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_submit:
                // Values are trimmed, so a field holding only spaces counts as empty, and
                // surrounding spaces are never sent.
                String old_password = et_old_password.getText().toString().trim();
                String new_password = et_new_password.getText().toString().trim();
                String new_confirm_password = et_confirm_password.getText().toString().trim();
                if (title.equals("change password")) {
                    // The checks run in order and stop at the first failure, connectivity first,
                    // so only one message appears at a time. For example, an empty old field
                    // together with mismatched new fields shows only "Please enter old password".
                    if (!cc.isConnectingToInternet()) {
                        cc.showSnackbar(change_password, getString(R.string.no_internet));
                    } else if (old_password.equals("")) {
                        cc.showSnackbar(change_password, "Please enter old password");
                    } else if (new_password.equals("")) {
                        cc.showSnackbar(change_password, "Please enter new password");
                    } else if (new_confirm_password.equals("")) {
                        cc.showSnackbar(change_password, "Please enter new confirm password");
                    } else if (!new_password.equals(new_confirm_password)) {
                        cc.showSnackbar(change_password, "New password and confirm new password must be same");
                    } else {
                        makeJsonChangePassword(old_password, new_password);
                    }

                } else {
                    // Submit acts only for the exact title "change pin". A title that matches
                    // neither string shows M-Pin labels, but the tap does nothing.
                    if (title.equals("change pin")) {
                        if (!cc.isConnectingToInternet()) {
                            cc.showSnackbar(change_password, getString(R.string.no_internet));
                        } else if (old_password.equals("")) {
                            cc.showSnackbar(change_password, "Please enter old m-pin");
                        } else if (new_password.equals("")) {
                            cc.showSnackbar(change_password, "Please enter new m-pin");
                        } else if (new_confirm_password.equals("")) {
                            cc.showSnackbar(change_password, "Please enter new m-pin");
                        } else if (!new_password.equals(new_confirm_password)) {
                            cc.showSnackbar(change_password, "New m-pin and confirm new m-pin must be same");
                        } else {
                            // The same request method serves both flows; it picks the M-Pin URL
                            // and parameter names itself from title.
                            makeJsonChangePassword(old_password, new_password);
                        }

                    }


                }

                break;

        }

    }

    private void makeJsonChangePassword(final String old_password, final String new_password) {
        // A new dialog is made on each submit. The field keeps the latest one so the response and
        // error callbacks can dismiss it. Touches outside the dialog do not close it while the
        // request is pending.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        String url;
        // The URL is chosen by the same title test that getParams uses, so the endpoint and the
        // parameter names always agree.
        if (title.equals("change password")) {
            url = URL.change_password;
        } else {
            url = URL.change_mpin;
        }
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.i("response:changepassword", response);
                        jsonParseChangePassword(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The isShowing guard skips dismissing a dialog that is already closed.
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                cc.showSnackbar(change_password, getString(R.string.ws_error));
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this while sending, so the token is read from preferences at send
                // time, not when Submit is tapped.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body. The password flow sends password
                // and new_password; the M-Pin flow sends user_mpin and user_new_mpin.
                Map<String, String> params = new HashMap<String, String>();
                if (title.equals("change password")) {
                    params.put("password", old_password);
                    params.put("new_password", new_password);
                } else {
                    params.put("user_mpin", old_password);
                    params.put("user_new_mpin", new_password);
                }
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseChangePassword(String response) {

        try {
            // status_code comes from the JSON body, not from the HTTP status. An HTTP failure goes
            // to the error listener instead.
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status_code") == 200) {
                cc.showToast(jsonObject.getString("message"));

                // The dialog is dismissed before the screen is left, so it does not stay open on
                // an activity that is finishing.
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                // Opens a new Setting screen and then finishes this one, rather than just
                // returning to the screen below.
                startActivity(new Intent(ChangePassword.this, Setting.class));
                finish();

            } else if (jsonObject.getInt("status_code") == 504) {
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                // On 504, logoutapp runs first, then the server message is shown and Login opens,
                // and this screen finishes.
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(ChangePassword.this, Login.class));
                finish();

            } else {
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                cc.showToast(jsonObject.getString("message"));

            }
        } catch (JSONException e) {
            // A reply that is not valid JSON, or lacks status_code or message, only closes the
            // dialog; no message is shown.
            if (mProgressBar.isShowing())
                mProgressBar.dismiss();
        }
    }
}
