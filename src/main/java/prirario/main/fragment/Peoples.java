/*
 * Shows a grid of members fetched from one of two server lists, chosen by a title that the
 * constructor stores in the fragment arguments. onCreateView reads the title back and sends one
 * GET for the matching list. jsonParsePeople turns the reply into peoplelist and a NearbyAdapter
 * on the grid, or shows the server message in tv_message. Status 504 logs the user out to Login,
 * and tapping a cell opens EncounterDetail for the member at that position.
 */
package prirario.main.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.activity.EncounterDetail;
import prirario.main.activity.Login;
import prirario.main.adapter.NearbyAdapter;
import prirario.main.model.my_matches;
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

public class Peoples extends Fragment {

    TextView tv_message;
    GridView gridview;
    ProgressDialog mProgressBar;
    ArrayList<my_matches> peoplelist;
    CommanClass cc;
    NearbyAdapter mAdapter;
    String title;

    /** The system recreates the fragment with this one; the title comes back in its arguments. */
    public Peoples() {
    }

    /**
     * Besides setting the field, the title goes into the arguments, which are what onCreateView
     * reads.
     */
    public Peoples(String title) {
        this.title = title;
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        setArguments(arguments);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is taken from the arguments rather than the field, so it is the same whether
        // the fragment was built directly or recreated by the system.
        title = getArguments().getString("title");
        View rootView = inflater.inflate(R.layout.fragment_near_by, container, false);
        cc = new CommanClass(getActivity());
        gridview = (GridView) rootView.findViewById(R.id.gridview);
        tv_message = (TextView) rootView.findViewById(R.id.tv_message);
        if (cc.isConnectingToInternet()) {
            // The match is exact and case-sensitive, e.g. "New People" matches neither branch; any
            // title other than the two shown sends no request.
            if (title.equals("new people")) {
                CallGetPeople(URL.new_member);
            } else if (title.equals("top people")) {
                CallGetPeople(URL.top_member);
            }
        } else {
            cc.showSnackbar(gridview, getString(R.string.no_internet));
        }

        try {
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (peoplelist.isEmpty() == false) {

                        startActivity(new Intent(getActivity(), EncounterDetail.class).putExtra("to_user_id", peoplelist.get(position).getUser_id()));

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }


    // This code for Get Method

    private void CallGetPeople(String url) {
        // Shows a progress dialog, queues the GET with the client and token headers, and hands the
        // reply body to jsonParsePeople. On a network error it dismisses the dialog and shows a
        // snackbar.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();

        String tag_json_obj = "Temp";
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        jsonParsePeople(response);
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
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }


    private void jsonParsePeople(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Replaced before the status check. Each record needs all ten keys read below,
            // including age and IsMember, or JSONException stops the loop.
            peoplelist = new ArrayList<>();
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
                        m.setAge(jsonObject1.getString("age"));
                        m.setCity(jsonObject1.getString("city"));
                        m.setCountry(jsonObject1.getString("country"));
                        m.setIsMember(jsonObject1.getString("IsMember"));
                        peoplelist.add(m);
                    }

                } else {
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(jsonObject.getString("message"));
                }


                if (!peoplelist.isEmpty()) {
                    // The adapter is kept in mAdapter so it can be notified again below.
                    mAdapter = new NearbyAdapter(getActivity(), 0, peoplelist);
                    gridview.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                    // Reached only while the dialog is still showing and the list is non-empty, in
                    // which case mAdapter was set just above.
                    if (peoplelist.size() > 0) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

            } else if (jsonObject.getInt("status_code") == 504) {
                // On 504 the dialog is dismissed, the session is cleared, the server message is
                // toasted, Login is started and the host activity finishes.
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
                // Any status other than 200 and 504 shows the server's message.
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(jsonObject.getString("message"));
            }


        } catch (JSONException e) {

            // A body that is not the expected JSON dismisses the dialog and shows the ws_error
            // string.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            cc.showSnackbar(gridview, getString(R.string.ws_error));
        }
    }
}
