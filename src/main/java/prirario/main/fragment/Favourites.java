/*
 * Fetches the signed-in user's favourites list from the server and shows each record as a cell in
 * a grid, opening a profile screen when a cell is tapped. onCreateView builds the view and, only
 * when online, starts CallGetfavourite_list, which sends an authenticated GET through Volley.
 * jsonParsefavourite_list reads the reply, fills favouritelist and sets a FavouriteAdapter on the
 * grid. The click listener and the adapter read that same list, so a cell's position maps straight
 * to a record. A progress dialog spans the request and is dismissed on each completion path of the
 * reply or error handling.
 */
package prirario.main.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class Favourites extends Fragment {

    GridView gridview;
    TextView tv_message;

    /**
     * Null until the first reply is parsed; each parse replaces it with a new list, which the
     * adapter and the click listener then both read.
     */
    ArrayList<crush> favouritelist;

    /**
     * A new dialog is made for each request; the error listener and each branch of the reply
     * parsing dismiss it.
     */
    ProgressDialog mProgressBar;
    CommanClass cc;

    public Favourites() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_near_by, container, false);
        cc = new CommanClass(getActivity());
        gridview = (GridView)mView.findViewById(R.id.gridview);
        tv_message = (TextView)mView.findViewById(R.id.tv_message);
        // The request is sent only when a connection exists; otherwise only a snackbar appears and
        // the grid stays without an adapter.
        if (cc.isConnectingToInternet()) {

            CallGetfavourite_list(URL.favourite_list);
        } else {
            cc.showSnackbar(gridview, getString(R.string.no_internet));
        }

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

                // The position indexes favouritelist in the order the records arrived, which is
                // the order the adapter shows them; the record's user_id is sent to
                // EncounterDetail as the "to_user_id" extra.
                if (!favouritelist.isEmpty()) {
                    startActivity(new Intent(getActivity(), EncounterDetail.class).putExtra("to_user_id", favouritelist.get(position).getUser_id()));
                }

            }
        });

        return mView;
    }


    private void CallGetfavourite_list(String url) {
        mProgressBar= new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        // Touches outside the dialog do not close it, so the grid stays covered until the reply or
        // error handler dismisses it.
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        // The body comes back as a raw string; on success the parser dismisses the dialog, and on
        // failure the error listener below does.
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        jsonParsefavourite_list(response);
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
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("clientkey", AppController.client_key);
                params.put("clientsecret", AppController.secrate_key);
                params.put("token", cc.loadPrefString("token"));
                return params;
            }
        };

        // Sets an initial timeout of 0 ms, keeping Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide AppController queue under the tag "Temp".
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParsefavourite_list(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            // The list is replaced before the status is checked, so after a non-200 reply the
            // click guard sees an empty list.
            favouritelist = new ArrayList<>();
            // A status_code of 200 fills the grid, 504 ends the session, and any other value shows
            // the server's message text.
            if (obj.getInt("status_code") == 200) {
                // Records sit under data.records; a missing data or records key throws a
                // JSONException, which the catch below handles.
                JSONArray jarry = obj.getJSONObject("data").getJSONArray("records");
                // The message text is hidden only when there is at least one record.
                if (jarry.length() > 0) {
                    tv_message.setVisibility(View.GONE);
                    for (int j = 0; j < jarry.length(); j++) {
                        // Every record must hold all ten keys read below; getString throws on any
                        // missing one, which jumps to the catch before setAdapter runs, so no
                        // cells show even if earlier records parsed.
                        JSONObject jo = jarry.getJSONObject(j);
                        crush w = new crush();

                        w.setUser_id(jo.getString("user_id"));
                        w.setJio_id(jo.getString("jio_id"));
                        w.setFirst_name(jo.getString("first_name"));
                        w.setLast_name(jo.getString("last_name"));
                        w.setUser_image(jo.getString("user_image_thumb"));
                        // The "age" value is stored through setAdd_date; the adapter in this file
                        // does not display it.
                        w.setAdd_date(jo.getString("age"));
                        w.setOnline(jo.getString("online"));
                        w.setCity(jo.getString("city"));
                        w.setCountry(jo.getString("country"));
                        w.setIsMember(jo.getString("IsMember"));

                        favouritelist.add(w);
                    }
                } else {
                    if (mProgressBar.isShowing())
                        mProgressBar.dismiss();
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(obj.getString("message"));

                }
                // An adapter is set only when at least one record was parsed.
                if (!favouritelist.isEmpty()) {
                    gridview.setAdapter(new FavouriteAdapter(getActivity(), 0, favouritelist));
                }
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();

            } else if (obj.getInt("status_code") == 504) {
                // A 504 status is handled as an ended session: logoutapp clears the login state,
                // the server message shows as a toast, Login opens, and the host activity finishes
                // so Back does not return to it.
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                cc.logoutapp();
                cc.showToast(obj.getString("message"));
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();
            } else {
                if (mProgressBar.isShowing())
                    mProgressBar.dismiss();
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(obj.getString("message"));
            }

        } catch (JSONException e) {
            // Malformed JSON or any missing key lands here; the user sees the generic
            // service-error snackbar.
            if (mProgressBar.isShowing())
                mProgressBar.dismiss();
            cc.showSnackbar(gridview, getString(R.string.ws_error));
        }
    }



    /**
     * Binds each favourite record to a row_nearby cell, reusing recycled cells through a Holder
     * kept in the view tag.
     */
    public class FavouriteAdapter extends ArrayAdapter<crush> {
        Context context;
        ArrayList<crush> favouritelist;
        private LayoutInflater inflater = null;

        // -----------------------------------------------------------------
        // Constructor
        // -----------------------------------------------------------------
        public FavouriteAdapter(Context context, int resource,
                                ArrayList<crush> favouritelist) {
            // The resource id 0 is never used to inflate anything, because getView inflates
            // row_nearby itself.
            super(context, resource, favouritelist);

            this.context = context;
            this.favouritelist = favouritelist;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // -----------------------------------------------------------------
        // Count element
        // -----------------------------------------------------------------
        public int getCount() {
            // Counts the list passed in, which is the same list ArrayAdapter holds.
            return favouritelist.size();
        }

        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;
            // Inflation and the findViewById lookups run only for a new cell; recycled cells
            // return their Holder from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_nearby, parent, false);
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
            try {
                // An empty image path is turned into null, so Picasso loads nothing and shows
                // ic_default_photo; a failed download shows the same image.
                Picasso.with(context)
                        .load(favouritelist.get(position).getUser_image().isEmpty() ? null : favouritelist.get(position).getUser_image()).placeholder(R.drawable.ic_default_photo)
                        .error(R.drawable.ic_default_photo)
                        .into(holder.iv_image);
                // For example, first name "Ana" and id "J12" display as "Ana (J12) " with a
                // trailing space.
                holder.tv_name.setText(favouritelist.get(position).getFirst_name()+ " ("+favouritelist.get(position).getJio_id()+") ");
                holder.tv_address.setText(favouritelist.get(position).getCity() + " , " + favouritelist.get(position).getCountry());

                // Only "1" and "0" set the icon; any other value leaves whatever icon the recycled
                // cell last showed.
                if (favouritelist.get(position).getOnline().equals("1"))
                    holder.iv_online.setImageResource(R.mipmap.ic_online);
                else if (favouritelist.get(position).getOnline().equals("0"))
                    holder.iv_online.setImageResource(R.mipmap.ic_red_circle);
                // The member badge is shown only for "1"; every other value hides it, so a
                // recycled cell cannot keep a stale badge.
                if (favouritelist.get(position).getIsMember().equals("1"))
                    holder.iv_primium.setVisibility(View.VISIBLE);
                else
                    holder.iv_primium.setVisibility(View.GONE);

            } catch (Exception e) {
                // The stack trace is printed and the cell is returned partly filled.
                e.printStackTrace();
            }
            return convertView;
        }

        // -----------------------------------------------------------------
        // Holder
        // -----------------------------------------------------------------
        public class Holder {
            TextView tv_name, tv_address;
            ImageView iv_image, iv_online, iv_primium;
        }

    }

}
