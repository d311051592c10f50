/*
 * Shows the users near the device in a grid. onCreateView reads the device position from
 * GPSTracker into currentLat and currentLong and sends one GET for nearby users. The floating
 * button opens a distance-range dialog, and its submit sends a second GET with the same position
 * and the chosen range. Each request opens its own progress dialog, kept in mProgressBar, and its
 * reply parser rebuilds nearlist, then either fills the grid or shows the server message in
 * tv_message; status 504 logs the user out to the Login screen. Tapping a grid cell opens
 * EncounterDetail for that member's user_id.
 */
package prirario.main.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.activity.EncounterDetail;
import prirario.main.activity.Login;
import prirario.main.adapter.NearbyAdapter;
import prirario.main.model.my_matches;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.GPSTracker;
import prirario.main.network.URL;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearBy extends Fragment {

    TextView tv_message;
    GridView gridview;
    /**
     * mim_dis and max_dis stay empty until the range seekbar reports a value. Because they are
     * fields, a range chosen in one dialog is still set when the dialog opens again, so a later
     * submit passes validation without the bar being moved.
     */
    String mim_dis = "";
    String max_dis = "";
    /**
     * Holds the progress dialog of the latest request; each reply parser and error listener
     * dismisses whatever dialog this field holds at that moment.
     */
    ProgressDialog mProgressBar;
    /**
     * Null until the first reply is parsed, then rebuilt from scratch by each parsed reply.
     */
    ArrayList<my_matches> nearlist;
    FloatingActionButton fab;
    CommanClass cc;
    GPSTracker gps;
    /**
     * Device position as text, captured once in onCreateView and reused by the range search, so
     * both requests send the same point.
     */
    public String currentLat;
    public String currentLong;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_near_by, container, false);
        cc = new CommanClass(getActivity());
        gps = new GPSTracker(getActivity());
        gridview = (GridView) rootView.findViewById(R.id.gridview);
        tv_message = (TextView) rootView.findViewById(R.id.tv_message);
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, and the enable prompt is offered only when the device
        // is online; offline, the no-internet snackbar is shown instead.
        boolean statusOfGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (cc.isConnectingToInternet()) {
            if (!statusOfGPS) {
                buildAlertMessageNoGps();
            }
        } else {
            cc.showSnackbar(gridview, getString(R.string.no_internet));
        }


        // Concatenation turns the coordinates into text, e.g. a latitude of 12.5 becomes "12.5".
        // The position is read straight after the GPS prompt is shown, without waiting for the
        // user's answer.
        currentLat = "" + gps.getLatitude();
        currentLong = "" + gps.getLongitude();

        if (cc.isConnectingToInternet()) {
            // The latitude is appended directly to URL.near_by, so with "12.5" and "77.6" the
            // request goes to URL.near_by + "12.5&longitude=77.6".
            CallGetNearBy(URL.near_by + currentLat + "&longitude=" + currentLong);
        } else {
            cc.showSnackbar(gridview, getString(R.string.no_internet));
        }


        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cc.isConnectingToInternet()) {
                    // The filter dialog opens only while online; offline, the tap just shows the
                    // snackbar.
                    showDialog();

                } else {
                    cc.showSnackbar(gridview, getString(R.string.no_internet));
                }

            }
        });


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The member is the grid's own item, so it is the one shown even when a later reply
                // failed partway through nearlist.
                if (!nearlist.isEmpty()) {

                    startActivity(new Intent(getActivity(), EncounterDetail.class).putExtra("to_user_id", ((my_matches) parent.getItemAtPosition(position)).getUser_id()));
                }
            }
        });

        return rootView;
    }


    /**
     * Builds a non-cancelable range dialog stretched to full width. The seekbar's live changes
     * update tv_distance, mim_dis and max_dis; submit validates them and starts the search. A
     * failed validation leaves the dialog open, so only the close icon or a successful submit
     * dismisses it.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_couple_filter);
        // With a transparent window background, only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Copying the current attributes first keeps every other window setting while only the
        // width and height change.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        Button btn_submit = (Button) dialog.findViewById(R.id.btn_submit);
        ImageView iv_close = (ImageView) dialog.findViewById(R.id.iv_close);
        final TextView tv_distance = (TextView) dialog.findViewById(R.id.tv_distance);
        CrystalRangeSeekbar distance_seekbar = (CrystalRangeSeekbar) dialog.findViewById(R.id.distance_seekbar);

        distance_seekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // Fires on every move of either thumb, e.g. a range of 5 to 20 shows "Distance Km
                // : 5 To 20" and stores "5" and "20".
                tv_distance.setText("Distance Km : " + minValue + " To " + maxValue);

                mim_dis = String.valueOf(minValue);
                max_dis = String.valueOf(maxValue);
            }
        });
        // Left empty; the values used by submit come from valueChanged above.
        distance_seekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {

            }
        });


        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in order, connectivity first, then the minimum, then the maximum,
                // and the first failing one shows its toast.
                if (!cc.isConnectingToInternet()) {
                    cc.showToast(getString(R.string.no_internet));
                } else if (mim_dis.equals("")) {
                    cc.showToast("Please select minimum distance");
                } else if (max_dis.equals("")) {
                    cc.showToast("Please select maximum distance");
                } else {

                    // The search URL is built from the fields at this moment. The dialog closes
                    // once the request is queued, and the reply arrives later in
                    // jsonParseSearchNearby.
                    CallGetSearchNearBy(URL.nearby_search);

                    dialog.dismiss();
                }


            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }


    /**
     * With setCancelable(false) and only a Yes button, pressing Yes is the only way to close this
     * prompt, and doing so opens the system location settings.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    // This code for Get Method

    private void CallGetNearBy(String url) {
        // Sends the nearby GET through the app's shared Volley queue. The reply body goes to
        // jsonParseNearby, which dismisses the progress dialog; a network error dismisses it here
        // and shows a snackbar.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();

        String tag_json_obj = "Temp";
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("response:my_match", response);
                        jsonParseNearby(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(gridview, "Something went wrong");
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
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }


    /**
     * Expects a body of the form {status_code, message, data: {records: [...]}}. A 200 reply with
     * records fills nearlist and the grid. A 200 reply with no records, or any code other than 200
     * or 504, shows message in tv_message. A 504 reply logs the user out.
     */
    private void jsonParseNearby(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            // nearlist is replaced before the status is checked, so any reply that parses empties
            // it. A record missing any of the eight keys read below throws JSONException, leaving
            // nearlist with only the records read before it.
            nearlist = new ArrayList<>();
            if (jsonObject.getInt("status_code") == 200) {

                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray records = data.getJSONArray("records");

                if (records.length() > 0) {
                    // The message view is hidden only when records arrive; otherwise it keeps the
                    // text of an earlier reply or shows the new message.
                    tv_message.setVisibility(View.GONE);
                    for (int b = 0; b < records.length(); b++) {
                        JSONObject jsonObject1 = records.getJSONObject(b);

                        my_matches m = new my_matches();
                        m.setUser_id(jsonObject1.getString("user_id"));
                        m.setJio_id(jsonObject1.getString("jio_id"));
                        m.setFirst_name(jsonObject1.getString("first_name"));
                        m.setLast_name(jsonObject1.getString("last_name"));
                        m.setUser_image(jsonObject1.getString("user_image_thumb"));
                        m.setOnline(jsonObject1.getString("online"));
                        m.setCity(jsonObject1.getString("city"));
                        m.setCountry(jsonObject1.getString("country"));
                        nearlist.add(m);
                    }

                } else {
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(jsonObject.getString("message"));
                }


                // When there were no records, no adapter is set here, so the grid keeps whatever
                // an earlier reply put in it.
                if (!nearlist.isEmpty()) {
                    gridview.setAdapter(new NearbyAdapter(getActivity(), 0, nearlist));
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
                // The server's own message is shown for any status code other than 200 and 504.
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(jsonObject.getString("message"));
            }


        } catch (JSONException e) {

            // Unparsable JSON dismisses the progress dialog too.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            // Unlike a network error, which shows "Something went wrong", a body that is not the
            // expected JSON shows the ws_error string.
            cc.showSnackbar(gridview, getString(R.string.ws_error));
        }
    }



    // This code for Get Method

    private void CallGetSearchNearBy(String url) {
        // Uses the same headers, tag and queue as CallGetNearBy. Position and range are appended
        // to url, e.g. url + "&latitude=12.5&longitude=77.6&min_dist=5&max_dist=20".
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();

        String tag_json_obj = "Temp";
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url + "&latitude=" + currentLat + "&longitude=" + currentLong + "&min_dist=" + mim_dis + "&max_dist=" + max_dis,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("response:my_match", response);
                        jsonParseSearchNearby(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(gridview, "Something went wrong");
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
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }


    /**
     * Same parsing as jsonParseNearby, but it also reads IsMember and always resets the
     * grid's adapter.
     */
    private void jsonParseSearchNearby(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Replaced before the status check. Each record here also needs the IsMember key,
            // making nine required keys, or JSONException stops the loop.
            nearlist = new ArrayList<>();
            if (jsonObject.getInt("status_code") == 200) {

                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray records = data.getJSONArray("records");

                if (records.length() > 0) {
                    tv_message.setVisibility(View.GONE);
                    for (int b = 0; b < records.length(); b++) {
                        JSONObject jsonObject1 = records.getJSONObject(b);

                        my_matches m = new my_matches();
                        m.setUser_id(jsonObject1.getString("user_id"));
                        m.setJio_id(jsonObject1.getString("jio_id"));
                        m.setFirst_name(jsonObject1.getString("first_name"));
                        m.setLast_name(jsonObject1.getString("last_name"));
                        m.setUser_image(jsonObject1.getString("user_image_thumb"));
                        m.setOnline(jsonObject1.getString("online"));
                        m.setCity(jsonObject1.getString("city"));
                        m.setCountry(jsonObject1.getString("country"));
                        m.setIsMember(jsonObject1.getString("IsMember"));
                        nearlist.add(m);
                    }

                } else {
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    try {
                        // With no records, the grid gets an adapter over the empty list, which
                        // clears any results shown before.
                        gridview.setAdapter(new NearbyAdapter(getActivity(), 0, nearlist));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(jsonObject.getString("message"));
                }


                if (!nearlist.isEmpty()) {
                    // With records, this replaces the adapter set for the empty case, so the grid
                    // shows the new list.
                    gridview.setAdapter(new NearbyAdapter(getActivity(), 0, nearlist));
                }
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }

            } else if (jsonObject.getInt("status_code") == 504) {

                // Same logout path as in jsonParseNearby: dismiss, clear the session, toast, open
                // Login, finish the activity.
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
                try {
                    // Any other status also clears the grid before the server message is shown.
                    gridview.setAdapter(new NearbyAdapter(getActivity(), 0, nearlist));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(jsonObject.getString("message"));
            }


        } catch (JSONException e) {

            // Here a parse failure only dismisses the progress dialog; no snackbar is shown.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }

}
