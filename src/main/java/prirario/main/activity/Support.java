/*
 * Support form. It shows the stored "jio_id" in a read-only field and checks connectivity and
 * three fields. It then POSTs the subject and message to URL.support with Volley, sending client
 * key, secret and the stored token as headers. The JSON reply's status_code decides the outcome:
 * 200 clears the form and shows the message, 504 logs out and opens Login, anything else shows a
 * toast. The progress dialog opened before the request is dismissed on each of these paths and on
 * errors.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Support extends AppCompatActivity implements View.OnClickListener {
    Toolbar toolbar;
    EditText et_subject;
    EditText et_your_text;
    Button btn_submit;
    TextView et_email;
    LinearLayout activity_support;
    CommanClass cc;
    /**
     * Created anew for each submit in makeJsonSupport; jsonParseSupport and the error listener
     * assume it exists by the time a response arrives.
     */
    ProgressDialog mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        cc = new CommanClass(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows an up arrow with a custom red icon and hides the title; the navigation listener
        // below maps its click to a normal back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_red_back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        et_subject = (EditText) findViewById(R.id.et_subject);
        et_your_text = (EditText) findViewById(R.id.et_your_text);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        et_email = (TextView) findViewById(R.id.et_email);
        activity_support = (LinearLayout) findViewById(R.id.activity_support);
        // The email field is a TextView filled from the "jio_id" preference, so its check fails
        // only when that stored value is blank after trimming.
        et_email.setText(cc.loadPrefString("jio_id"));
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Trimming makes whitespace-only input count as empty.
                String email = et_email.getText().toString().trim();
                String subject = et_subject.getText().toString().trim();
                String message = et_your_text.getText().toString().trim();
                // Checks run in order, and only the first failure is reported.
                if (!cc.isConnectingToInternet()) {
                    cc.showSnackbar(activity_support, getString(R.string.no_internet));
                } else if (email.equals("")) {
                    cc.showSnackbar(activity_support, "Please enter Jio id");
                } else if (subject.equals("")) {
                    cc.showSnackbar(activity_support, "Please enter your subject");
                } else if (message.equals("")) {
                    cc.showSnackbar(activity_support, "Please enter your message");
                } else {
                    // Email is only validated; the request body carries subject and message alone.
                    makeJsonSupport(subject, message);
                }
                break;
        }
    }

    private void makeJsonSupport(final String subject, final String message) {
        // A new dialog is made per request. It ignores touches outside it, but the back key can
        // still cancel it.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        // POST StringRequest; Volley form-encodes the map from getParams as the body.
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                URL.support, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("response:support", response);
                // On success, dismissing the dialog is left to jsonParseSupport.
                jsonParseSupport(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: the dialog is closed and a generic error snackbar is
                // shown.
                mProgressBar.dismiss();
                cc.showSnackbar(activity_support, getString(R.string.ws_error));
            }
        }) {


            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built per request, so the token is read from preferences at send
                // time.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("subject", subject);
                params.put("message", message);
                Log.i("request support", params.toString());
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseSupport(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // status_code comes from the JSON body, not the HTTP status line.
            if (jsonObject.getInt("status_code") == 200) {
                // The fields are cleared before "data" is read. If "data" is missing, getJSONArray
                // throws into the catch, which shows the error snackbar with the fields already
                // emptied.
                et_subject.setText("");
                et_your_text.setText("");
                JSONArray data = jsonObject.getJSONArray("data");
                // Both branches dismiss the dialog and show the server message, so a non-empty or
                // empty data array gives the same result.
                if (data.length() > 0) {
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    cc.showSnackbar(activity_support, jsonObject.getString("message"));
                } else {
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    cc.showSnackbar(activity_support, jsonObject.getString("message"));
                }
            } else if (jsonObject.getInt("status_code") == 504) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(Support.this, Login.class));
                finish();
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
            cc.showSnackbar(activity_support, getString(R.string.ws_error));
        }
    }
}
