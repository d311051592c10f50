/*
 * Signs the user in. A click on the sign-in button checks connectivity and both fields, fetches
 * the Firebase device token, and posts email, password and token as form fields, with the app's
 * client key and secret in the headers. On a 200 reply the user's profile fields and session token
 * are written to preferences through CommanClass. The returned user_mpin value then decides
 * whether the user goes on to CreateMpin or to MPin. The device's ANDROID_ID is saved each time
 * onCreate runs, and the other two taps lead to SignUp or to MPin, closing this screen.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener {
    EditText et_username, et_password;
    Button btn_sign_up;
    TextView tv_sign_up,tv_forgot_password;
    CommanClass cc;
    /**
     * Created only in SignIn, and only when a Firebase token is available. makeJsonLogin is called
     * solely from that branch, so the response callbacks always find it set.
     */
    ProgressDialog mProgressBar;
    LinearLayout activity_login;
    ProgressBar progress_bar;
    ImageView iv_logo;
    /**
     * Stays "" until SignIn reads it. It is reset to "" when the Firebase call throws, and it can
     * become null if getToken returns null; the check in SignIn covers both cases.
     */
    String refreshedToken="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        cc = new CommanClass(this);
        // Keeps the keyboard closed when the screen opens, so it appears only once a field is
        // tapped.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_sign_up = (Button) findViewById(R.id.btn_sign_up);
        tv_sign_up = (TextView) findViewById(R.id.tv_sign_up);
        tv_forgot_password = (TextView) findViewById(R.id.tv_forgot_password);
        activity_login = (LinearLayout) findViewById(R.id.activity_login);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

        btn_sign_up.setOnClickListener(this);
        tv_sign_up.setOnClickListener(this);
        tv_forgot_password.setOnClickListener(this);
        iv_logo=(ImageView)findViewById(R.id.iv_logo);

        //read device id
       String  android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        Log.e("device_id", android_id);
        // Rewritten under the "android_id" key on every onCreate.
        cc.savePrefString("android_id", android_id);

        // Html.fromHtml renders both parts in white, joined by a non-breaking space, with SIGN UP
        // underlined.
        String sign_up_text = "<font color=#FFFFFF>Not a member</font>&nbsp;<font color=#FFFFFF><u>SIGN UP</u></font>";
        tv_sign_up.setText(Html.fromHtml(sign_up_text));

        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Same size mapping as the PIN screen: small and normal screens get ic_logo, large screens
        // get logo, and any other size keeps the layout's image.
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:

                iv_logo.setImageResource(R.drawable.ic_logo);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:

                iv_logo.setImageResource(R.drawable.ic_logo);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:

                iv_logo.setImageResource(R.drawable.logo);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forgot_password:
                // MPin receives "login" as the extra here, whereas a successful sign-in passes
                // "pin".
                startActivity(new Intent(Login.this,MPin.class).putExtra("login","login"));
                finish();
                break;
            case R.id.btn_sign_up:
                SignIn();
                break;
            case R.id.tv_sign_up:
                startActivity(new Intent(Login.this,SignUp.class));
                finish();
                break;
        }
    }

    /**
     * The checks run in the order connectivity, email, password, token, so only the first one that
     * fails shows a message. The token is fetched before the checks. If it is null or empty, no
     * request is sent and the generic ws_error message appears instead.
     */
    private void SignIn() {
        String username = et_username.getText().toString().trim();
        String password = et_password.getText().toString().trim();

        //firebase token
        try {
            refreshedToken = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            refreshedToken = "";

        }

        if (!cc.isConnectingToInternet()) {
            cc.showSnackbar(activity_login, getString(R.string.no_internet));
        } else if (username.equals("")) {
            cc.showSnackbar(activity_login, "Please enter email");
        } else if (password.equals("")) {
            cc.showSnackbar(activity_login, "Please enter password");
        } else if (refreshedToken != null && !refreshedToken.equals("")) {
            // The inline progress bar is hidden and a modal dialog covers the screen for the
            // duration of the request.
            progress_bar.setVisibility(View.GONE);
            mProgressBar = new ProgressDialog(Login.this);
            mProgressBar.setMessage("Please wait...");
            mProgressBar.setCanceledOnTouchOutside(false);
            mProgressBar.show();
            makeJsonLogin(username, password, refreshedToken);
        } else {
            cc.showSnackbar(activity_login, getString(R.string.ws_error));
        }
    }

    private void makeJsonLogin(final String username, final String password, final String refreshedToken) {
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.login,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // the response carries the session token, so only its size is logged
                        Log.i("response : login", "length " + response.length());
                        jsonParselogin(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The isShowing guard skips the dismiss when the dialog has already been closed.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.showSnackbar(activity_login, getString(R.string.ws_error));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientkey", AppController.client_key);
                params.put("clientsecret", AppController.secrate_key);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("email", username);
                params.put("password", password);
                params.put("device_token", refreshedToken);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    /**
     * If the body is not JSON or any key read here is missing, the catch only closes the dialog,
     * so the user sees no message.
     */
    private void jsonParselogin(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.getInt("status_code") == 200) {
                JSONObject data=jsonObject.getJSONObject("data");

                // Each getString throws JSONException when its key is absent, which stops this
                // sequence midway. Keys saved before the missing one stay in preferences, and
                // islogin is never set to true.
                cc.savePrefString("user_id", data.getString("user_id"));
                cc.savePrefString("jio_id", data.getString("jio_id"));
                cc.savePrefString("first_name", data.getString("first_name"));
                cc.savePrefString("last_name", data.getString("last_name"));
                cc.savePrefString("email", data.getString("email"));
                cc.savePrefString("user_image", data.getString("user_image"));
                cc.savePrefString("mobile", data.getString("mobile"));
                cc.savePrefString("country", data.getString("country"));
                cc.savePrefString("percent",data.getString("profile_percentage"));
                // ForgotPin later sends this stored value in its token header.
                cc.savePrefString("token",data.getString("token"));
                cc.savePrefBoolean("islogin",true);


                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }

                // A user_mpin of "0" or "" goes to CreateMpin. Any other value opens MPin with
                // "login" set to "pin", and either way this screen closes.
                if (data.getString("user_mpin").equals("0") || data.getString("user_mpin").equals("")) {
                    startActivity(new Intent(Login.this, CreateMpin.class));
                    finish();
                } else
                {
                    startActivity(new Intent(Login.this, MPin.class).putExtra("login","pin"));
                    finish();
                }
            }
            if (jsonObject.getInt("status_code") == 400) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.showToast(jsonObject.getString("message"));
            } else {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.showToast(jsonObject.getString("message"));
            }

        } catch (JSONException e) {
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }
}
