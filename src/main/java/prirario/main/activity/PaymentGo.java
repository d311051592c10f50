/*
 * Shows the price from the intent and starts the gateway payment at once, then waits for one of
 * the gateway's two callbacks. An unpaid result toasts the reason and closes the screen. A paid
 * one posts the membership, whole-unit amount and gateway paymentId with the session token, and
 * the reply decides the rest: 200 marks the user premium and closes, 504 signs out to Login. The
 * dialog made in onPaid is the one the reply parser and the error listener dismiss.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import gateway.PaymentGateway;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays a plan (extras price and member_id) through the payment gateway; only a payment that the
 * gateway reports is posted, as Upgrade posts the free trial.
 */
public class PaymentGo extends AppCompatActivity implements PaymentGateway.PaymentCallback {
    /**
     * Both come from the launching intent and are not checked; price must be present, since the
     * amount step calls indexOf on it.
     */
    String price, member_id;
    CommanClass cc;
    ProgressDialog mProgressBar;
    LinearLayout activity_payment_go;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_go);
        cc = new CommanClass(this);
        price = getIntent().getStringExtra("price");
        member_id = getIntent().getStringExtra("member_id");
        activity_payment_go = (LinearLayout) findViewById(R.id.activity_payment_go);
        ((TextView) findViewById(R.id.tv_price)).setText("Paying " + price);
        // The gateway answers through this activity's onPaid or onUnpaid, so cc and the layout
        // must be ready before this call.
        PaymentGateway.pay(price, this);
    }

    @Override
    public void onUnpaid(String reason) {
        // Nothing is sent to the server for an unpaid attempt.
        cc.showToast("The payment did not go through: " + reason);
        finish();
    }

    @Override
    public void onPaid(final String paymentId) {
        // A new dialog each time; it stays up until the reply or a network error dismisses it.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.payment_success,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        jsonParsePayment(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(activity_payment_go, getString(R.string.ws_error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The stored session token goes with the app keys; a token the server no longer
                // accepts comes back as status_code 504.
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("membership_id", member_id);
                // The server gets whole units: the text before the first dot, so "499.00" becomes
                // "499" and "12.5" becomes "12"; a price with no dot is sent as it is.
                params.put("amount", price.indexOf(".") >= 0 ? price.substring(0, price.indexOf(".")) : price);
                params.put("payment_id", paymentId);
                // No promo or wallet is applied on this path, so those go empty or zero, and
                // status is always "success".
                params.put("promo_id", "");
                params.put("promo_amount", "");
                params.put("wallet_amount", "0");
                params.put("status", "success");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParsePayment(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Dismissed before the status is read, so it closes on every parsed reply; a non-JSON
            // reply also ends in the catch, which just dismisses.
            mProgressBar.dismiss();
            cc.showToast(jsonObject.getString("message"));
            // Any other status leaves the screen open with only the toast.
            if (jsonObject.getInt("status_code") == 200) {
                cc.savePrefString("user_premium", "1");
                finish();
            } else if (jsonObject.getInt("status_code") == 504) {
                cc.logoutapp();
                startActivity(new Intent(this, Login.class));
                finish();
            }
        } catch (JSONException e) {
            mProgressBar.dismiss();
        }
    }
}
