/*
 * Takes a new M-Pin entered twice and checks connectivity, that both entries are filled, and that
 * they match. It then posts the pin as user_pin with client key, secret and stored token headers.
 * The status_code in the JSON reply routes the user: 200 opens the image walkthrough, 504 logs out
 * and opens Login, and other codes show the server message. No progress dialog is shown while the
 * request runs.
 */
package prirario.main.activity;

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

public class CreateMpin extends AppCompatActivity implements View.OnClickListener {
    EditText et_confirm_pin, et_new_pin;
    CommanClass cc;
    Button btn_submit;
    LinearLayout activity_create_mpin;
    ImageView iv_logo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_mpin);
        cc = new CommanClass(this);
        et_confirm_pin = (EditText) findViewById(R.id.et_confirm_pin);
        et_new_pin = (EditText) findViewById(R.id.et_new_pin);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        activity_create_mpin = (LinearLayout) findViewById(R.id.activity_create_mpin);

        btn_submit.setOnClickListener(this);
        iv_logo=(ImageView)findViewById(R.id.iv_logo);

        // Pick the logo by screen size
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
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
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_submit:
                CreatePin();
                break;
        }

    }

    private void CreatePin() {
        // Both entries are trimmed, so input of only spaces counts as empty.
        String new_pin = et_new_pin.getText().toString().trim();
        String confirm_pin = et_confirm_pin.getText().toString().trim();
        // The checks stop at the first failure, in this order: connectivity, empty new pin, empty
        // confirm pin, mismatch. For example, "1234" and "1243" pass both empty checks and fail
        // the equality check.
        if (!cc.isConnectingToInternet()) {
            cc.showSnackbar(activity_create_mpin, getString(R.string.no_internet));
        } else if (new_pin.equals("")) {
            cc.showSnackbar(activity_create_mpin, "Please enter M-pin");
        } else if (confirm_pin.equals("")) {
            cc.showSnackbar(activity_create_mpin, "Please enter confirm M-pin");
        } else if (!new_pin.equals(confirm_pin)) {
            cc.showSnackbar(activity_create_mpin, "M-pin and confirm M-pin must be same");

        } else {
            makeJsonCtreatMpin(new_pin);
        }
    }

    private void makeJsonCtreatMpin(final String new_pin) {
        // The request is queued to run in the background, and Volley delivers both callbacks on
        // the main thread.
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.create_mpin,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.i("response : login", response);
                        jsonParsecreatempin(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures land here with a generic message, and the user stays
                // on the screen to try again.
                cc.showSnackbar(activity_create_mpin, getString(R.string.ws_error));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                // The token is read from preferences when Volley builds the headers, so it must
                // already be stored by then.
                headers.put("token", cc.loadPrefString("token"));
                return headers;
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


    private void jsonParsecreatempin(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status_code") == 200) {
                cc.showToast(jsonObject.getString("message"));
                // Success opens the walkthrough, which ends at the M-Pin screen. Finishing here
                // takes this screen off the back stack.
                startActivity(new Intent(this, AppInfomation.class));

                finish();
            } else if (jsonObject.getInt("status_code") == 504) {
                // On 504, logoutapp runs before the server message is shown and Login opens.
                cc.logoutapp();

                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(CreateMpin.this, Login.class));
                finish();
            } else {
                cc.showToast(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // A malformed reply shows the same message as a network failure.
            cc.showSnackbar(activity_create_mpin, getString(R.string.ws_error));
        }
    }
}
