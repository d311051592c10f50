/*
 * Shows one of two member lists, chosen by the title argument: "likes" loads the like list and any
 * other title loads those who like the user. onCreateView wires row taps and starts a GET with the
 * session token. jsonParseLikeList rebuilds likelist from the reply and hands it to a new
 * RecyclerAdapter, or shows the server's message. Status 504 signs the user out to Login. Row taps
 * read likelist by adapter position, so the list and the adapter are set together.
 */
package prirario.main.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.activity.EncounterDetail;
import prirario.main.activity.Login;
import prirario.main.adapter.RecyclerAdapter;
import prirario.main.model.like_tools;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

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

/**
 * The members the user likes ("likes") or who like the user ("liked"); a tapped row opens the
 * member's profile.
 */
public class LikeTool extends Fragment {
    String title;
    RecyclerView recycler_view_list;
    TextView tv_message;
    ProgressDialog mProgressBar;
    /**
     * Replaced, not cleared in place, on each reply; click handlers read it at tap time.
     */
    ArrayList<like_tools> likelist = new ArrayList<>();
    CommanClass cc;

    /** The system recreates the fragment with this one; the title comes back in its arguments. */
    public LikeTool() {
    }

    /**
     * Putting the title in the arguments lets onCreateView read it back after the system rebuilds
     * the fragment through the empty constructor.
     */
    public LikeTool(String title) {
        this.title = title;
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Precondition: arguments holding a title must be set; this overwrites any title field
        // from the constructor.
        title = getArguments().getString("title");
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        cc = new CommanClass(getActivity());
        recycler_view_list = (RecyclerView) rootView.findViewById(R.id.recycler_view_list);
        tv_message = (TextView) rootView.findViewById(R.id.tv_message);
        recycler_view_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each row gets its click handler when it attaches, not in the adapter. The position is
        // looked up at tap time, so a recycled row opens the item it now shows.
        recycler_view_list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = recycler_view_list.getChildAdapterPosition(view);
                        // NO_POSITION comes back for a row that is being removed or not yet bound,
                        // and such a tap is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            startActivity(new Intent(getActivity(), EncounterDetail.class).putExtra("to_user_id", likelist.get(position).getUser_id()));
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        if (cc.isConnectingToInternet()) {
            // Any title other than "likes" picks like_you_list.
            CallGetLikeList(title.equals("likes") ? URL.like_list : URL.like_you_list);
        } else {
            cc.showSnackbar(recycler_view_list, getString(R.string.no_internet));
        }
        return rootView;
    }

    private void CallGetLikeList(String url) {
        // Each load makes a new dialog, shown until the reply or the error listener dismisses it.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        jsonParseLikeList(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(recycler_view_list, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                // The stored session token; one the server no longer accepts is answered with
                // status 504.
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseLikeList(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Dismissed before the status is checked, so it closes on every parsed reply.
            mProgressBar.dismiss();
            likelist = new ArrayList<>();
            if (jsonObject.getInt("status_code") == 200) {
                // Every record must carry all eight keys; a missing one throws, and the whole
                // reply is dropped with only the dialog closed.
                JSONArray records = jsonObject.getJSONObject("data").getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject jo = records.getJSONObject(i);
                    like_tools l = new like_tools();
                    l.setUser_id(jo.getString("user_id"));
                    l.setJio_id(jo.getString("jio_id"));
                    l.setFirst_name(jo.getString("first_name"));
                    l.setUser_image(jo.getString("user_image_thumb"));
                    l.setOnline(jo.getString("online"));
                    l.setCity(jo.getString("city"));
                    l.setCountry(jo.getString("country"));
                    l.setIsMember(jo.getString("IsMember"));
                    likelist.add(l);
                }
                // The message view is visible only for an empty list, though its text is always
                // set from the reply.
                tv_message.setVisibility(likelist.isEmpty() ? View.VISIBLE : View.GONE);
                tv_message.setText(jsonObject.getString("message"));
                recycler_view_list.setAdapter(new RecyclerAdapter(getActivity(), likelist));
            } else if (jsonObject.getInt("status_code") == 504) {
                // Status 504 ends the session: logoutapp runs, the message is toasted, Login opens
                // and the host activity finishes so Back does not return to it.
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();
            } else {
                // Any other status keeps the current adapter and shows the server's message.
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // A malformed reply only closes the dialog.
            mProgressBar.dismiss();
        }
    }
}
