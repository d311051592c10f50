/*
 * Lets the user set a new PIN. A submit click validates both fields, sends the PIN as a
 * form-encoded POST, and routes the JSON reply by its status_code. The request headers carry the
 * app's client key and secret plus the session token read from the "token" preference, the same
 * key Login writes after a successful sign-in. A ProgressDialog is shown before the request and
 * dismissed on every reply path. A 504 status logs the user out and returns to Login, while codes
 * other than 200 and 504 leave the user on this screen with the server's message.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

/**
 * Screen for entering a new PIN twice. It posts it to URL.forgot_pin and, on success, opens MPin with
 * "login" set to "pin".
 */
public class ForgotPin extends AppCompatActivity implements View.OnClickListener {
    EditText et_new_pin,et_confirm_pin;
    Button btn_submit;
    CommanClass cc;
    /**
     * Created anew for each submission in makeJsonForgotPin, so it is null until the first
     * request; the response callbacks rely on it having been set there.
     */
    ProgressDialog mProgressBar;
    LinearLayout activity_forgot;
    ImageView iv_logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pin);
        cc=new CommanClass(this);
        et_new_pin=(EditText)findViewById(R.id.et_new_pin);
        et_confirm_pin=(EditText)findViewById(R.id.et_confirm_pin);
        btn_submit=(Button)findViewById(R.id.btn_submit);
        activity_forgot=(LinearLayout)findViewById(R.id.activity_forgot);
        btn_submit.setOnClickListener(this);
        iv_logo=(ImageView)findViewById(R.id.iv_logo);

        // Keeps only the size bits of screenLayout. Small and normal screens get ic_logo and large
        // screens get logo; xlarge or undefined sizes match no case, so the image set by the
        // layout stays.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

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
        switch (v.getId())
        {
            case R.id.btn_submit:
                Submit();
                break;
        }
    }

    /**
     * Input is trimmed, so whitespace alone counts as empty. Connectivity is checked first, so an
     * offline device sees the no-internet message even when the field is empty. The confirm field
     * must match.
     */
    private void Submit() {
        String new_pin=et_new_pin.getText().toString().trim();
        String confirm_pin=et_confirm_pin.getText().toString().trim();

        if (!cc.isConnectingToInternet()) {
            cc.showSnackbar(activity_forgot, getString(R.string.no_internet));
        } else if (new_pin.equals("")) {
            cc.showSnackbar(activity_forgot, "Please enter email id");
        } else if (!new_pin.equals(confirm_pin)) {
            cc.showSnackbar(activity_forgot, "M-pin and confirm M-pin must be same");
        } else {
            // Only the new PIN goes on to the request; the confirm value is used solely for the
            // local match check.
            makeJsonForgotPin(new_pin);
        }

    }

    /**
     * The dialog is shown before the request is queued and cannot be closed by an outside touch,
     * so the screen behind it stays blocked while the request runs.
     */
    private void makeJsonForgotPin(final String new_pin) {
        mProgressBar = new ProgressDialog(ForgotPin.this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.forgot_pin,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response:forgot_pin", response);
                        jsonParseForgotpin(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                mProgressBar.dismiss();
                cc.showSnackbar(activity_forgot, getString(R.string.ws_error));

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientkey", AppController.client_key);
                params.put("clientsecret", AppController.secrate_key);
                params.put("token",cc.loadPrefString("token"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_pin", new_pin);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    /**
     * The dialog is dismissed right after parsing succeeds and before the status is read, so every
     * branch below runs with it closed. If the body is not JSON, the constructor throws and the
     * catch closes the dialog instead; a missing status_code or message key also ends up in the
     * catch.
     */
    private void jsonParseForgotpin(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            mProgressBar.dismiss();
            if (jsonObject.getInt("status_code") == 200) {
                cc.showToast(jsonObject.getString("message"));
                // finish removes this screen, so going back from MPin does not return to the PIN
                // form.
                startActivity(new Intent(ForgotPin.this, MPin.class).putExtra("login","pin"));
                finish();
            }
            else if (jsonObject.getInt("status_code") == 504)
            {
                // logoutapp clears the local login state before the user is sent to Login, and
                // this screen is closed.
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(ForgotPin.this, Login.class));
                finish();
            }
            else
            {
                // The screen stays open with its input, so the user can correct it and submit
                // again.
                cc.showToast(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            mProgressBar.dismiss();
            cc.showSnackbar(activity_forgot, getString(R.string.ws_error));
        }
    }

}
