/*
 * Fetches a user list from the crush_in endpoint when a connection exists, parses the JSON reply
 * and shows each user as a grid cell through the inner adapter; tapping a cell opens
 * EncounterDetail with that user's id. A progress dialog is created per request and dismissed by
 * the error listener and by each parse branch. The crushlist field is the state shared by the
 * parser, which assigns it, and the click listener, which reads it by position. A body status of
 * 200 fills the grid, 504 sends the user to the login screen, and other codes show the server's
 * message.
 */
package prirario.main.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.activity.EncounterDetail;
import prirario.main.activity.Login;
import prirario.main.model.crush;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Crush extends Fragment {
    GridView gridview;
    TextView tv_message;
    CommanClass cc;
    ProgressDialog mProgressBar;
    /**
     * Null until the first reply parses as JSON, then replaced on each parse; the adapter keeps
     * the list it was built with.
     */
    ArrayList<crush> crushlist;

    public Crush() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_near_by, container, false);
        cc = new CommanClass(getActivity());
        gridview = (GridView) rootView.findViewById(R.id.gridview);
        tv_message = (TextView) rootView.findViewById(R.id.tv_message);
        // Without a connection no request is made, so the grid stays empty and crushlist stays
        // null.
        if (cc.isConnectingToInternet()) {
            CallGetCrushList(URL.crush_in);
        } else
            cc.showSnackbar(gridview, getString(R.string.no_internet));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions match crushlist indexes because the adapter was built from this list;
                // an empty list makes taps do nothing.
                if (!crushlist.isEmpty()) {
                    startActivity(new Intent(getActivity(), EncounterDetail.class).putExtra("to_user_id", crushlist.get(position).getUser_id()));
                }
            }
        });
        return rootView;
    }


    /**
     * Shows a modal dialog, then queues an authenticated GET on the shared Volley queue; the reply
     * body goes to jsonParseCrushList, while a network or HTTP error dismisses the dialog and
     * shows a generic snackbar.
     */
    private void CallGetCrushList(String url) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("response:wave_list",response);
                        jsonParseCrushList(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(gridview, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        // The first argument is the timeout in milliseconds, set to zero here; retry count and
        // backoff keep Volley's defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");

    }


    /**
     * Branches on status_code inside the body, not the HTTP status; a malformed body or any
     * missing key throws JSONException and lands in the catch.
     */
    private void jsonParseCrushList(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Assigned once the body parses as JSON, so a non-200 reply or an empty record array
            // leaves an empty list.
            crushlist = new ArrayList<crush>();
            if (jsonObject.getInt("status_code") == 200) {

                // Each record must carry all ten keys read below, since getString throws on a
                // missing key and aborts the whole parse.
                JSONArray records = jsonObject.getJSONObject("data").getJSONArray("records");
                if (records.length() > 0) {
                    tv_message.setVisibility(View.GONE);
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject jsonObject1 = records.getJSONObject(i);
                        crush w = new crush();
                        w.setUser_id(jsonObject1.getString("user_id"));
                        w.setJio_id(jsonObject1.getString("jio_id"));
                        w.setFirst_name(jsonObject1.getString("first_name"));
                        w.setLast_name(jsonObject1.getString("last_name"));
                        w.setUser_image(jsonObject1.getString("user_image_thumb"));
                        w.setAdd_date(jsonObject1.getString("age"));
                        w.setOnline(jsonObject1.getString("online"));
                        w.setCity(jsonObject1.getString("city"));
                        w.setCountry(jsonObject1.getString("country"));
                        w.setIsMember(jsonObject1.getString("IsMember"));
                        crushlist.add(w);
                    }
                } else {
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(jsonObject.getString("message"));
                }
                // Also reached with an empty records array; then no adapter is set and only
                // tv_message shows.
                if (!crushlist.isEmpty()) {
                    gridview.setAdapter(new CrushAdapter(getActivity(),crushlist));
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
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();
            } else {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(jsonObject.getString("message"));
            }

        } catch (JSONException e) {
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            cc.showSnackbar(gridview, getString(R.string.ws_error));
        }
    }


    /**
     * Binds each crush entry to a row_nearby cell, reading the list reference passed at
     * construction.
     */
    public class CrushAdapter extends BaseAdapter {
        Context context;
        ArrayList<crush> crushlist;
        private LayoutInflater inflater = null;

        public CrushAdapter(FragmentActivity activity, ArrayList<crush> crushlist) {
            context = activity;
            this.crushlist = crushlist;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return crushlist.size();
        }

        public Object getItem(int position) {
            // Returns the position, not the crush object; callers index the list themselves.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // Create a holder Class to contain inflated xml file elements
        public class Holder {
            TextView tv_name, tv_address;
            ImageView iv_online, iv_primium;
            ImageView iv_image;
        }

        /**
         * Reuses convertView and its tagged Holder when given, so views are looked up only when a
         * cell is inflated; the fields below are rebound on every call.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = new Holder();
            View rowView = convertView;
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.row_nearby, null);
                holder.tv_address = (TextView) rowView.findViewById(R.id.tv_address);
                holder.tv_name = (TextView) rowView.findViewById(R.id.tv_name);
                holder.iv_online = (ImageView) rowView.findViewById(R.id.iv_online);
                holder.iv_image = (ImageView) rowView.findViewById(R.id.iv_image);
                holder.iv_primium = (ImageView) rowView.findViewById(R.id.iv_primium);
                rowView.setTag(holder);
            } else {
                holder = (Holder) rowView.getTag();
            }
            // The default photo shows while loading, when the image fails and when there is none.
            Picasso.with(context).load(crushlist.get(position).getUser_image().isEmpty() ? null : crushlist.get(position).getUser_image()).placeholder(R.drawable.ic_default_photo).error(R.drawable.ic_default_photo).into(holder.iv_image);
            // First name X and id 42 show as "X (42) " with a trailing space.
            holder.tv_name.setText(crushlist.get(position).getFirst_name() + " (" + crushlist.get(position).getJio_id() + ") ");
            holder.tv_address.setText(crushlist.get(position).getCity() + " , " + crushlist.get(position).getCountry());
            // Only the exact strings online and offline change the icon; any other value leaves it
            // as it was.
            if (crushlist.get(position).getOnline().equals("online")) {
                holder.iv_online.setImageResource(R.mipmap.ic_online);
            } else if (crushlist.get(position).getOnline().equals("offline")) {
                holder.iv_online.setImageResource(R.mipmap.ic_red_circle);
            }
            // Only "1" shows the badge; both branches set visibility, so a recycled cell never
            // keeps a stale state.
            if (crushlist.get(position).getIsMember().equals("1")) {
                holder.iv_primium.setVisibility(View.VISIBLE);
            } else {
                holder.iv_primium.setVisibility(View.GONE);
            }
            return rowView;
        }
    }

}
