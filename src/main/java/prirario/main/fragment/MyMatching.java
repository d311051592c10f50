/*
 * Loads the signed-in user's matches from the server and shows them as a grid of profile cells,
 * opening a detail screen when one is tapped. onCreateView inflates the grid layout and, if a
 * connection exists, calls CallGetMyMatching, which sends an authenticated Volley GET and passes
 * the reply to jsonParseMyMatching. That parser rebuilds matcheslist and sets a MatchesAdapter on
 * the grid. The click listener indexes the same list by position. A progress dialog stays up from
 * the request until the reply or error handler dismisses it.
 */
package prirario.main.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.activity.EncounterDetail;
import prirario.main.activity.Login;
import prirario.main.model.my_matches;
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

public class MyMatching extends Fragment {

    GridView gridview;
    TextView tv_message;
    /**
     * Null until the first reply is parsed; each parse assigns a new list, which is shared by the
     * adapter and the click handler.
     */
    ArrayList<my_matches>  matcheslist;

    /**
     * Recreated for every request and dismissed by the error listener or whichever branch the
     * parser takes.
     */
    ProgressDialog mProgressBar;
    CommanClass cc;

    public MyMatching() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_near_by, container, false);
        cc = new CommanClass(getActivity());
        gridview = (GridView)mView.findViewById(R.id.gridview);
        tv_message = (TextView)mView.findViewById(R.id.tv_message);
        // When offline, no request is made and only a snackbar shows, so the grid gets no adapter.
        if (cc.isConnectingToInternet()) {

            CallGetMyMatching(URL.my_match);
        } else {
            cc.showSnackbar(gridview, getString(R.string.no_internet));
        }

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

                // Position maps directly into matcheslist, the same list and order the adapter
                // displays; the tapped user's id goes to EncounterDetail under "to_user_id".
                if (!matcheslist.isEmpty()) {
                    startActivity(new Intent(getActivity(), EncounterDetail.class).putExtra("to_user_id",matcheslist.get(position).getUser_id()));
                }

            }
        });

        return mView;
    }


    private void CallGetMyMatching(String url) {
        mProgressBar= new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The full raw reply is written to the log under the tag
                        // "response:my_match" before parsing.
                        Log.i("response:my_match",response);
                        jsonParseMyMatching(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure ends up here: the dialog is closed and a generic
                // snackbar appears.
                mProgressBar.dismiss();
                cc.showSnackbar(gridview, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built when Volley sends the request, so the token is read from preferences at
                // send time, not when the request is created.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("clientkey", AppController.client_key);
                params.put("clientsecret", AppController.secrate_key);
                params.put("token", cc.loadPrefString("token"));
                return params;
            }
        };
        // Sets an initial timeout of 0 ms, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Added to the shared AppController queue under the tag "Temp".
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseMyMatching(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(response);
            // Replaced before the status is checked, so any reply that is not 200 leaves an empty
            // list.
            matcheslist = new ArrayList<>();

            if (obj.getInt("status_code") == 200) {
                // Unlike the favourites screen, the message is hidden for every 200 reply and is
                // shown again below only when there are no records.
                tv_message.setVisibility(View.GONE);

                JSONArray jarray = obj.getJSONObject("data").getJSONArray("records");
                if (jarray.length() > 0) {

                    for (int j = 0; j < jarray.length(); j++) {
                        // All ten keys are required for each record; a missing one throws and
                        // skips setAdapter, so a reply with one bad record shows no cells at all.
                        JSONObject jo = jarray.getJSONObject(j);
                        my_matches w = new my_matches();

                        w.setUser_id(jo.getString("user_id"));
                        w.setJio_id(jo.getString("jio_id"));
                        w.setFirst_name(jo.getString("first_name"));
                        w.setLast_name(jo.getString("last_name"));
                        w.setUser_image(jo.getString("user_image_thumb"));
                        w.setAge(jo.getString("age"));
                        w.setOnline(jo.getString("online"));
                        w.setCity(jo.getString("city"));
                        w.setCountry(jo.getString("country"));
                        w.setIsMember(jo.getString("IsMember"));
                        matcheslist.add(w);
                    }
                } else {
                    if (mProgressBar.isShowing())
                        mProgressBar.dismiss();
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(obj.getString("message"));
                }
                // The adapter is attached only when records were parsed.
                if (!matcheslist.isEmpty()) {

                    gridview.setAdapter(new MatchesAdapter(getActivity(), 0, matcheslist));
                }
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();


            } else if (obj.getInt("status_code") == 504) {
                // A 504 status ends the session: logoutapp clears the login state, Login opens,
                // and the host activity finishes; no toast is shown here.
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                cc.logoutapp();
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();

            } else {
                // For any other status, the dialog closes and the server's message text is
                // displayed.
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(obj.getString("message"));

            }
        } catch (JSONException e) {
            // Malformed JSON or missing keys show the generic service-error snackbar.
            if (mProgressBar.isShowing())
                mProgressBar.dismiss();
            cc.showSnackbar(gridview, getString(R.string.ws_error));
        }
    }

    /**
     * Fills row_nearby cells from match records, using a Holder stored in each cell's tag to avoid
     * repeated lookups.
     */
    public class MatchesAdapter extends ArrayAdapter<my_matches> {
        Context context;
        ArrayList<my_matches> matcheslist;

        private LayoutInflater mInflater;

        public MatchesAdapter(Context instance, int entity_id,
                              ArrayList<my_matches> crushlist) {
            // The id passed to ArrayAdapter (0 from the caller) is never inflated, since getView
            // inflates row_nearby directly.
            super(instance, entity_id,crushlist);
            this.context = instance;
            this.matcheslist = crushlist;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // -----------------------------------------------------------------
        // Count element
        // -----------------------------------------------------------------
        public int getCount() {
            return matcheslist.size();
        }


        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;
            // Only new cells are inflated and looked up; recycled ones bring back their Holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_nearby, parent, false);
                holder = new Holder();

                holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.iv_online = (ImageView) convertView.findViewById(R.id.iv_online);
                holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.iv_primium = (ImageView) convertView.findViewById(R.id.iv_primium);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Exceptions are swallowed silently, so a missing field leaves the cell partly filled.
            // An empty image path loads nothing and shows the default photo.
            try {
                Picasso.with(context).load(matcheslist.get(position).getUser_image().isEmpty() ? null : matcheslist.get(position).getUser_image()).placeholder(R.drawable.ic_default_photo).error(R.drawable.ic_default_photo)
                        .into(holder.iv_image);
                // For example, first name "Ana" and id "J12" render as "Ana (J12) ", and city
                // "Pune" with country "India" as "Pune , India".
                holder.tv_name.setText(matcheslist.get(position).getFirst_name()+ " ("+matcheslist.get(position).getJio_id()+") ");
                holder.tv_address.setText(matcheslist.get(position).getCity() + " , " + matcheslist.get(position).getCountry());

                // Values other than "1" or "0" leave the online icon from the recycled cell in
                // place.
                if (matcheslist.get(position).getOnline().equals("1"))
                    holder.iv_online.setImageResource(R.mipmap.ic_online);
                else if (matcheslist.get(position).getOnline().equals("0"))
                    holder.iv_online.setImageResource(R.mipmap.ic_red_circle);
                // The badge shows only for "1" and is hidden otherwise, resetting recycled cells.
                if (matcheslist.get(position).getIsMember().equals("1"))
                    holder.iv_primium.setVisibility(View.VISIBLE);
                else
                    holder.iv_primium.setVisibility(View.GONE);

            } catch (Exception e) {
            }
            return convertView;
        }

        // -----------------------------------------------------------------
        // Holder
        // -----------------------------------------------------------------
        private class Holder {
            TextView tv_name, tv_address;
            ImageView iv_image, iv_online, iv_primium;
        }

    }

}
