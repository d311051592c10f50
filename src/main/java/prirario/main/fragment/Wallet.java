/*
 * Shows the user's wallet balance and a list of past transactions fetched from the backend. When
 * the view is created and the device is online, two independent GET requests go onto the shared
 * Volley queue. The balance reply fills tv_amount, and the transaction reply is turned into
 * transaction objects that the inner WalletAdapter draws as rows. Both requests send the client
 * key, the client secret and the saved token as headers, all read through cc, so cc must exist
 * before either request is queued. A progress dialog covers only the transaction request and is
 * dismissed on each of its outcomes.
 */
package prirario.main.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.activity.Login;
import prirario.main.model.transaction;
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

public class Wallet extends Fragment {

    RecyclerView recycler_view_list;
    CommanClass cc;
    /**
     * Rebuilt as a new list on each parse. The adapter keeps a reference to the list it was given,
     * not a copy.
     */
    ArrayList<transaction> trasactionlist;
    /**
     * Created in makeJsonTransactionDetails before that request is queued, so it is already set
     * when the response or error callback dismisses it.
     */
    ProgressDialog mProgressBar;
    TextView tv_amount,tv_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallet, container, false);
        // Built first because the request headers, the preference reads and the snackbars below
        // all go through it.
        cc = new CommanClass(getActivity());
        tv_amount = (TextView) rootView.findViewById(R.id.tv_amount);
        tv_text = (TextView) rootView.findViewById(R.id.tv_text);
        recycler_view_list = (RecyclerView) rootView.findViewById(R.id.recycler_view_list);
        recycler_view_list.setLayoutManager(new LinearLayoutManager(getActivity()));

        // When offline nothing is requested, the dialog is never created, and the views keep their
        // layout defaults.
        if (cc.isConnectingToInternet()) {
            // The two replies may arrive in either order. They fill different views, so neither
            // depends on the other.
            makeJsonWallate();
            makeJsonTransactionDetails();
        } else {
            cc.showSnackbar(recycler_view_list, getString(R.string.no_internet));
        }
        return rootView;
    }

    /**
     * Queues a GET to URL.wallet. The reply is handled by jsonParsewallet, and a network failure
     * only shows a snackbar.
     */
    private void makeJsonWallate() {

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,
                URL.wallet, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("wallet", response);
                jsonParsewallet(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cc.showSnackbar(recycler_view_list, getString(R.string.ws_error));
            }
        }) {
            // Volley asks for headers when it sends the request, so the token is read from
            // preferences at that moment rather than when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");

    }

    /**
     * Expects a body like {"status_code":200,"data":{"amount":"150.00"}}. The prefix depends on
     * the saved country: "India" or "india" gives "INR 150.00", and any other value, such as
     * "INDIA", gives "$ 150.00".
     */
    private void jsonParsewallet(String strResponse) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(strResponse);
            trasactionlist = new ArrayList<>();
            // Any other status code shows a zero balance, using the same prefix rule and no server
            // message.
            if (jsonObj.getInt("status_code") == 200) {
              JSONObject data = jsonObj.getJSONObject("data");

                if (cc.loadPrefString("country").equals("India") || cc.loadPrefString("country").equals("india")){
                    tv_amount.setText("INR "+data.getString("amount"));

                }else {
                    tv_amount.setText("$ "+data.getString("amount"));
                }


            } else {
                if (cc.loadPrefString("country").equals("India") || cc.loadPrefString("country").equals("india")){
                    tv_amount.setText("INR 0.00");

                }else {
                    tv_amount.setText("$ 0.00");
                }
            }

        } catch (JSONException e) {
            // A body that is not JSON, or that lacks status_code, data or amount, lands here and
            // leaves the balance text as it was.
            cc.showSnackbar(recycler_view_list, getString(R.string.ws_error));
        }
    }

    /**
     * Shows a modal "Please wait..." dialog that outside touches cannot close, then queues a GET
     * to URL.transaction_detail with the same headers as the wallet request.
     */
    private void makeJsonTransactionDetails() {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,
                URL.transaction_detail, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("transaction_detail", response);
                jsonParseTransactionDetails(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the dialog is closed here. On a reply, every branch of
                // jsonParseTransactionDetails closes it.
                mProgressBar.dismiss();
                cc.showSnackbar(recycler_view_list, getString(R.string.ws_error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");

    }

    /**
     * Status 200 lists the rows, 504 ends the session, and any other code shows the server's
     * message in tv_text.
     */
    private void jsonParseTransactionDetails(String strResponse) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(strResponse);
            trasactionlist = new ArrayList<>();
            if (jsonObj.getInt("status_code") == 200) {
                tv_text.setVisibility(View.GONE);
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                if (jsonArray.length()>0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each item must carry created_date, amount, status and
                        // payment_request_id. One missing key throws JSONException, which abandons
                        // the whole list and goes to the catch branch, so no rows are shown.
                        JSONObject Objuser = jsonArray.getJSONObject(i);

                        transaction temp = new transaction();

                        temp.setCreated_date(Objuser.getString("created_date"));
                        temp.setAmount(Objuser.getString("amount"));
                        temp.setStatus(Objuser.getString("status"));
                        // The payment request id is what the row later shows in its description
                        // field.
                        temp.setTransaction_id(Objuser.getString("payment_request_id"));
                        trasactionlist.add(temp);
                    }


                } else {
                    // With an empty array, the dialog closes here and tv_text shows the server's
                    // message in place of rows.
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    tv_text.setVisibility(View.VISIBLE);
                    tv_text.setText(jsonObj.getString("message"));
                }

                // The adapter is attached only when at least one row was parsed.
                if (!trasactionlist.isEmpty()) {
                    WalletAdapter adapter = new WalletAdapter(getActivity(), trasactionlist);
                    recycler_view_list.setAdapter(adapter);
                }
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            } else if (jsonObj.getInt("status_code") == 504) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObj.getString("message"));
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();
            } else {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                tv_text.setVisibility(View.VISIBLE);
                tv_text.setText(jsonObj.getString("message"));
            }

        } catch (JSONException e) {
            // Closing the dialog here keeps a malformed reply from leaving the screen blocked
            // behind it.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            cc.showSnackbar(recycler_view_list, getString(R.string.ws_error));
        }
    }

    /**
     * Binds each transaction to a row_wallet row. It holds the fragment's list by reference and
     * reads it on every bind.
     */
    public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.MyViewHolder> {

        private LayoutInflater inflater;


        Context context;
        ArrayList<transaction> list;

        public WalletAdapter(Context mContext, ArrayList<transaction> temp) {
            context = mContext;
            list = temp;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_wallet, parent, false);

            return new MyViewHolder(itemView);


        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            // Each row shows the date, the amount and the transaction id.
            holder.tv_date_withdr.setText(list.get(position).getCreated_date());
            holder.tv_doc_price.setText(list.get(position).getAmount());
            holder.tv_descrption.setText(list.get(position).getTransaction_id());

            // Both spellings count as success and are shown as "success" in green. Any other
            // status, such as "failed", is shown as sent, in red.
            if (list.get(position).getStatus().equals("success") || list.get(position).getStatus().equals("sucess")){
                holder.tv_status.setText("success");
                holder.tv_status.setTextColor(Color.parseColor("#7dbb00"));
            } else {
                holder.tv_status.setText(list.get(position).getStatus());
                holder.tv_status.setTextColor(Color.parseColor("#d50000"));
            }

        }

        @Override
        public int getItemCount() {
            // The count follows the size of the list passed in, so rows match the parsed
            // transactions one to one.
            return list.size();
        }


        /**
         * Looks up the row's four TextViews once, when the row view is created, so binding only
         * sets text and colour.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView tv_date_withdr, tv_doc_price, tv_descrption, tv_status;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_date_withdr = (TextView) itemView.findViewById(R.id.tv_date_withdr);
                tv_doc_price = (TextView) itemView.findViewById(R.id.tv_doc_price);
                tv_descrption = (TextView) itemView.findViewById(R.id.tv_descrption);
                tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            }
        }

    }
}
