/*
 * Collects the registration form and posts it with the two choices passed in from the previous
 * step. Register validates on the main thread and builds the parameter map as it goes.
 * makeJsonRegister posts that map with the app keys but no session token, since none exists yet.
 * jsonParseRegister stores the returned token, marks the install registered and opens MPin in OTP
 * mode, or shows the server's message and leaves the form for another try.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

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
 * Step two of registration: the form, sent with SignUp's two choices. The server mails an OTP,
 * which MPin then asks for.
 */
public class SignUpSecondStep extends AppCompatActivity implements View.OnClickListener {
    /*Form fields and the names they are sent under, in the order they are checked*/
    static final int[] FIELD_IDS = {R.id.et_first_name, R.id.et_last_name, R.id.et_email, R.id.et_password, R.id.et_mobile,
            R.id.et_dob, R.id.et_country, R.id.et_city};
    /**
     * Indexed in step with FIELD_IDS and FIELD_LABELS: entry i of each is the same field, so all
     * three must keep the same length and order.
     */
    static final String[] FIELD_NAMES = {"first_name", "last_name", "email", "password", "mobile", "dob", "country", "city"};
    static final String[] FIELD_LABELS = {"first name", "last name", "email", "password", "mobile number", "date of birth",
            "country", "city"};
    LinearLayout activity_sign_up_second_step;
    RadioGroup rg_gender;
    Button btn_register;
    CommanClass cc;
    ProgressDialog mProgressBar;
    /**
     * Taken from the intent and put into the request as they came, without a check.
     */
    String here_to, whome_to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_second_step);
        cc = new CommanClass(this);
        here_to = getIntent().getStringExtra("here_to");
        whome_to = getIntent().getStringExtra("whome_to");
        activity_sign_up_second_step = (LinearLayout) findViewById(R.id.activity_sign_up_second_step);
        rg_gender = (RadioGroup) findViewById(R.id.rg_gender);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                Register();
                break;
        }
    }

    /**
     * Connectivity first, then each field in order and the gender; only the first failure shows.
     */
    private void Register() {
        // Checked before the form, so an offline user is told at once.
        if (!cc.isConnectingToInternet()) {
            cc.showSnackbar(activity_sign_up_second_step, getString(R.string.no_internet));
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < FIELD_IDS.length; i++) {
            // Trimmed, so a field of only spaces counts as empty and outer spaces are never sent.
            String value = ((EditText) findViewById(FIELD_IDS[i])).getText().toString().trim();
            if (value.equals("")) {
                // Example: with both names filled but email blank, the loop stops at i = 2 and
                // shows "Please enter email"; later fields are not read.
                cc.showSnackbar(activity_sign_up_second_step, "Please enter " + FIELD_LABELS[i]);
                return;
            }
            params.put(FIELD_NAMES[i], value);
        }
        // getCheckedRadioButtonId gives -1 when no button in the group is checked.
        int gender = rg_gender.getCheckedRadioButtonId();
        if (gender == -1) {
            cc.showSnackbar(activity_sign_up_second_step, "Please select gender");
            return;
        }
        // "0" male and "1" female, as the profile check in Encounters sends it.
        params.put("gender", gender == R.id.rb_male ? "0" : "1");
        params.put("here_to", here_to);
        params.put("whome_to", whome_to);
        // getParams returns this same map instance, so it must not change after this call.
        makeJsonRegister(params);
    }

    private void makeJsonRegister(final Map<String, String> params) {
        // setCanceledOnTouchOutside(false) keeps a stray tap from closing the dialog while the
        // request runs.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.register,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        jsonParseRegister(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(activity_sign_up_second_step, getString(R.string.ws_error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Only the app keys: the session token is what this call returns.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseRegister(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Dismissed first, so it closes whatever status comes back.
            mProgressBar.dismiss();
            if (jsonObject.getInt("status_code") == 200) {
                // MPin sends this token with the OTP.
                cc.savePrefString("token", jsonObject.getJSONObject("data").getString("token"));
                cc.savePrefBoolean("isRegister", true);
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(SignUpSecondStep.this, MPin.class).putExtra("login", "otp"));
                // Finishing takes this form off the back stack, so Back from MPin does not return
                // to it.
                finish();
            } else {
                // On any non-200 status the form stays filled, so the user can correct a field and
                // tap again.
                cc.showSnackbar(activity_sign_up_second_step, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // A malformed reply only closes the dialog, with no message.
            mProgressBar.dismiss();
        }
    }
}
