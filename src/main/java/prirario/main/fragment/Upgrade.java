/*
 * Lists the paid membership plans fetched from the server and lets the user pick one, then either
 * record the "7 Days" plan directly or open the payment screen for the others. When online,
 * onCreate starts the no-argument makeJsonPrimium; jsonParseUpgrade turns the reply into
 * upgradelist, fills the list through UpgradeAdapter and only then attaches the row and button
 * listeners. A row click stores its index in pos and shows the price in tv_price, and the button
 * reads both. The three-argument overload posts the plan as paid, and jsonParsePayment marks the
 * user premium in preferences and leaves. Both requests share the mProgressBar field and answer
 * status 504 by logging out and opening Login.
 */
package prirario.main.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.activity.Login;
import prirario.main.activity.PaymentGo;
import prirario.main.model.upgrade;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Upgrade extends AppCompatActivity {
    ListView listview;
    CommanClass cc;
    LinearLayout ll_linear;
    ProgressDialog mProgressBar;
    /**
     * Holds only the non-Free plans, in server order; the adapter shows this same list, so a row
     * position is a valid index here.
     */
    ArrayList<upgrade> upgradelist;
    Button btn_upgrade;
    Toolbar toolbar;
    /**
     * Its text also works as the "plan chosen" flag: a row click fills it, and the button treats
     * empty text as nothing selected.
     */
    TextView tv_price;
    /**
     * Index of the last clicked row; it starts at 0, but the button only reads it once tv_price
     * has text, which only a row click sets.
     */
    int pos =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_upgrade);
        listview = (ListView) findViewById(R.id.listview);
        cc = new CommanClass(this);
        ll_linear = (LinearLayout) findViewById(R.id.ll_linear);
        btn_upgrade = (Button) findViewById(R.id.btn_upgrade);
        tv_price = (TextView) findViewById(R.id.tv_price);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Upgrade profile");
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back_arrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Offline, only a snackbar appears; the list stays empty and no listeners are attached,
        // since jsonParseUpgrade is where they get set.
        if (cc.isConnectingToInternet()) {
            makeJsonPrimium();
        } else {
            cc.showSnackbar(ll_linear, getString(R.string.no_internet));
        }
    }

    private void makeJsonPrimium() {

        // The dialog can't be dismissed by an outside touch; the error listener and every branch
        // of jsonParseUpgrade dismiss it instead.
        mProgressBar = new ProgressDialog(this);
        // Set progressbar message
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        // Show progressbar
        mProgressBar.show();

        // A GET with no parameters; Volley hands the reply to jsonParseUpgrade on the main thread,
        // so it can touch the views directly.
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,
                URL.memmbership_list, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Parsing json object response
                Log.i("response:memmbership", response);
                jsonParseUpgrade(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();

                cc.showSnackbar(ll_linear, getString(R.string.ws_error));
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers are rebuilt for each send, so the token is whatever is saved in
                // preferences at that moment.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey",AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseUpgrade(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The list is recreated before the status check, so later listeners see an empty list
            // rather than null when the status isn't 200.
            upgradelist = new ArrayList<>();
            if (jsonObject.getInt("status_code") == 200) {

                JSONArray data = jsonObject.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {

                    JSONObject object = data.getJSONObject(i);

                    // Rows whose Days is "Free" are skipped; each kept plan stores a display price
                    // and a bare amount for both price sets, and the bare amounts are what gets
                    // sent for payment.
                    if (!object.getString("Days").equals("Free")) {
                        upgrade up = new upgrade();

                        up.setMembership_id(object.getString("ID"));
                        up.setDays(object.getString("Days"));
                        up.setPrice(object.getString("Rs"));
                        up.setPrice_without_rs(object.getString("amount"));
                        up.setUs_price(object.getString("us_RS"));
                        up.setUS_price_without_rs(object.getString("us_amount"));
                        upgradelist.add(up);
                    }
                }

                // The adapter is set only when at least one paid plan came back; otherwise the
                // list is left untouched.
                if (!upgradelist.isEmpty()) {
                    listview.setAdapter(new UpgradeAdapter(this, 0, upgradelist));
                }

                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            } else if (jsonObject.getInt("status_code") == 504) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                Intent intent = new Intent(Upgrade.this, Login.class);
                startActivity(intent);
                finish();
            }
            else {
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
        // The listeners are attached after every outcome above, including the 504 and
        // parse-failure paths.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                pos =i;

                // The match is exactly "India" or "india"; any other value, such as "INDIA", shows
                // the us_RS price instead.
                if (cc.loadPrefString("country").equals("India") || cc.loadPrefString("country").equals("india"))
                {
                    tv_price.setVisibility(View.VISIBLE);
                    tv_price.setText("Selected price : "+upgradelist.get(pos).getPrice());
                }
                else
                {
                    tv_price.setVisibility(View.VISIBLE);
                    tv_price.setText("Selected price : "+upgradelist.get(pos).getUs_price());
                }

            }
        });

        btn_upgrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only a saved user_premium of "0" may upgrade; any other value clears the price
                // line and reports the profile as already upgraded.
                if (cc.loadPrefString("user_premium").equals("0")) {
                    // Empty price text means no row was picked; both reset branches below clear it
                    // again, so the user must tap a row before retrying.
                    if (!tv_price.getText().toString().trim().equals("")) {
                        // The "7 Days" plan skips the payment screen and is posted as paid with
                        // the fixed payment id "7 Days free trial"; other plans pass the bare
                        // amount and membership id to PaymentGo as extras.
                        if (upgradelist.get(pos).getDays().equals("7 Days"))
                        {
                            if (cc.loadPrefString("country").equals("India") || cc.loadPrefString("country").equals("india")) {
                                makeJsonPrimium("7 Days free trial", upgradelist.get(pos).getPrice_without_rs(),upgradelist.get(pos).getMembership_id());
                            }
                            else
                            {
                                makeJsonPrimium("7 Days free trial", upgradelist.get(pos).getUS_price_without_rs(),upgradelist.get(pos).getMembership_id());
                            }
                        }
                        else {
                            if (cc.loadPrefString("country").equals("India") || cc.loadPrefString("country").equals("india")) {
                                startActivity(new Intent(Upgrade.this, PaymentGo.class).putExtra("price", upgradelist.get(pos).getPrice_without_rs()).putExtra("member_id",upgradelist.get(pos).getMembership_id()));
                            }
                            else
                            {
                                startActivity(new Intent(Upgrade.this, PaymentGo.class).putExtra("price", upgradelist.get(pos).getUS_price_without_rs()).putExtra("member_id",upgradelist.get(pos).getMembership_id()));
                            }
                        }
                    } else {
                        tv_price.setText("");
                        tv_price.setVisibility(View.GONE);
                        cc.showToast("Please select plan");
                    }
                } else {
                    tv_price.setText("");
                    tv_price.setVisibility(View.GONE);
                    cc.showToast("You profile is already upgraded");
                }
            }
        });
    }

    /**
     * Posts a completed payment record for the given membership, using the same headers as the
     * list request; the reply goes to jsonParsePayment.
     */
    private void makeJsonPrimium(final String paymentID, final String price, final String member_id) {

        {
            mProgressBar = new ProgressDialog(this);
            // Set progressbar message
            mProgressBar.setMessage("Please wait...");
            mProgressBar.setCanceledOnTouchOutside(false);
            // Show progressbar
            mProgressBar.show();

            StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                    URL.payment_success, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // Parsing json object response
                    Log.i("payment_success", response);
                    jsonParsePayment(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mProgressBar.dismiss();
                    cc.showSnackbar(ll_linear, getString(R.string.ws_error));
                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("clientkey", AppController.client_key);
                    headers.put("clientsecret", AppController.secrate_key);
                    headers.put("token", cc.loadPrefString("token"));
                    return headers;
                }

                /**
                 * Passing some request params
                 * */
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("membership_id", member_id);
                    // Amount is sent without its decimal part
                    params.put("amount", price.indexOf(".") >= 0 ? price.substring(0,price.indexOf(".")) : price);
                    params.put("payment_id", paymentID);
                    // The promo fields are empty, wallet_amount is "Free" and status is "success"
                    // on every call; only membership, amount and payment id vary.
                    params.put("promo_id", "");
                    params.put("promo_amount", "");
                    params.put("wallet_amount", "Free");
                    params.put("status", "success");


                    Log.i("request:payment", "" + params);
                    return params;
                }
            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
        }

    }

    private void jsonParsePayment(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status_code") == 200) {
                cc.showToast(jsonObject.getString("message"));
                // Saving "1" makes the button's user_premium check refuse a second upgrade.
                cc.savePrefString("user_premium","1");
                // If "data" is missing this throws, and the catch only dismisses the dialog,
                // although the toast and the premium flag are already done.
                JSONArray data = jsonObject.getJSONArray("data");

                if (data.length() > 0) {

                }

                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }

                // After a successful upgrade the screen closes, returning to whatever opened it.
                onBackPressed();
            }  else if (jsonObject.getInt("status_code") == 504) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                Intent intent = new Intent(Upgrade.this, Login.class);
                startActivity(intent);
                finish();
            }
            else {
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

    /**
     * Shares the activity's plan list by reference; getView inflates row_upgrade itself rather
     * than using the resource id passed to super.
     */
    public class UpgradeAdapter extends ArrayAdapter<upgrade> {
        Context context;
        ArrayList<upgrade> upgradelist;
        private LayoutInflater mInflater;

        public UpgradeAdapter(Context context, int resource, ArrayList<upgrade> objects) {
            super(context, resource, objects);
            this.context = context;
            this.upgradelist = objects;
            mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return upgradelist.size();
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Recycled rows keep their looked-up TextViews in the view tag, so findViewById runs
            // only when a new row is inflated.
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_upgrade, parent, false);

                holder = new Holder();
                holder.tv_plan_name = (TextView) convertView.findViewById(R.id.tv_plan_name);
                holder.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            try {
                // The "7 Days" plan is labelled "Free", matching the button path that records it
                // without payment.
                if (upgradelist.get(position).getDays().equals("7 Days")) {
                    holder.tv_plan_name.setText("Free");
                } else {
                    holder.tv_plan_name.setText(upgradelist.get(position).getDays());
                }

                // Uses the same exact "India"/"india" test as the price line, so the row and the
                // selected price always show the same price set.
                if (cc.loadPrefString("country").equals("India") || cc.loadPrefString("country").equals("india")) {
                    holder.tv_amount.setText(upgradelist.get(position).getPrice());
                }
                else
                {
                    holder.tv_amount.setText(upgradelist.get(position).getUs_price());
                }

            } catch (Exception e) {
            }

            return convertView;
        }
        private class Holder {
            TextView tv_plan_name, tv_amount;
        }
    }
}
