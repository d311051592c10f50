/*
 * Edits the logged-in user's profile. On creation a GET for the user's details fills each EditText
 * from the response field of the same name; on submit every field is trimmed into a map and POSTed
 * as form parameters. Both requests go through makeJsonProfile, which shows a blocking progress
 * dialog and passes the body to jsonParseProfile, where the request method decides between filling
 * the form and closing it.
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
 * The user's profile as a form: filled from the user's details, saved with the same field names.
 */
public class DialogEditProfile extends AppCompatActivity {
    /**
     * Parallel to FIELD_NAMES: entry i of one pairs with entry i of the other for both filling and
     * saving, so the two arrays must keep the same length and order; with 20 each, index 0 ties
     * et_first_name to first_name.
     */
    static final int[] FIELD_IDS = {R.id.et_first_name, R.id.et_last_name, R.id.et_address, R.id.et_zipcode, R.id.et_city,
            R.id.et_country, R.id.et_religion, R.id.et_user_status, R.id.et_height, R.id.et_weight, R.id.et_body_type,
            R.id.et_complextion, R.id.et_smoking, R.id.et_drinking, R.id.et_language, R.id.et_education, R.id.et_profession,
            R.id.et_entertainment, R.id.et_hobbies, R.id.et_interest};
    static final String[] FIELD_NAMES = {"first_name", "last_name", "address", "zipcode", "city", "country", "religion",
            "user_status", "height", "weight", "body_type", "complextion", "smoking", "drinking", "language", "education",
            "profession", "entertainment", "hobbies", "interest"};
    CommanClass cc;
    /**
     * Replaced by each request; the response or error of a request dismisses whichever dialog is
     * current.
     */
    ProgressDialog mProgressBar;
    LinearLayout activity_dialog_edit_profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_edit_profile);
        cc = new CommanClass(this);
        activity_dialog_edit_profile = (LinearLayout) findViewById(R.id.activity_dialog_edit_profile);
        ((Button) findViewById(R.id.btn_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<>();
                for (int i = 0; i < FIELD_IDS.length; i++) {
                    // Every field is read and trimmed before any check, so a first name of only
                    // spaces is an empty string here.
                    params.put(FIELD_NAMES[i], ((EditText) findViewById(FIELD_IDS[i])).getText().toString().trim());
                }
                if (!cc.isConnectingToInternet()) {
                    cc.showSnackbar(activity_dialog_edit_profile, getString(R.string.no_internet));
                } else if (params.get("first_name").equals("")) {
                    cc.showSnackbar(activity_dialog_edit_profile, "Please enter first name");
                } else {
                    makeJsonProfile(Request.Method.POST, URL.edit_profile, params);
                }
            }
        });
        if (cc.isConnectingToInternet()) {
            makeJsonProfile(Request.Method.GET, URL.subuser_detail + cc.loadPrefString("user_id"), null);
        } else {
            cc.showSnackbar(activity_dialog_edit_profile, getString(R.string.no_internet));
        }
    }

    /**
     * GET fills the form; POST sends params and closes the form on success.
     */
    private void makeJsonProfile(final int method, String url, final Map<String, String> params) {
        // The dialog cannot be closed by touching outside it; it stays until jsonParseProfile or
        // the error listener dismisses it.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The flag comes from the method, so only a POST response counts as a
                        // save.
                        jsonParseProfile(response, method == Request.Method.POST);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(activity_dialog_edit_profile, getString(R.string.ws_error));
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
                // For the GET this is null; Volley encodes params into a body only when they are
                // non-null and non-empty, so the GET has no body.
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseProfile(String response, boolean saved) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Dismissed after a successful parse and also in the catch, so the dialog closes for
            // any response body.
            mProgressBar.dismiss();
            if (jsonObject.getInt("status_code") == 200) {
                if (saved) {
                    cc.showToast(jsonObject.getString("message"));
                    // A successful save closes the form and returns to the screen that opened it.
                    finish();
                } else {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // optString gives an empty string for a missing key, so a field absent from
                    // data is cleared rather than left as it was.
                    for (int i = 0; i < FIELD_IDS.length; i++) {
                        ((EditText) findViewById(FIELD_IDS[i])).setText(data.optString(FIELD_NAMES[i]));
                    }
                }
            } else if (jsonObject.getInt("status_code") == 504) {
                // 504 ends the session: local login data is cleared and the user is sent to Login.
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(this, Login.class));
                finish();
            } else {
                cc.showSnackbar(activity_dialog_edit_profile, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            mProgressBar.dismiss();
        }
    }
}
