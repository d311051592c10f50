/*
 * Lists the user's recent conversations, reloaded from the chat history endpoint each time the
 * fragment resumes. onCreateView only wires the list and row taps. onResume checks connectivity
 * and calls CallGetChatList, and jsonParseChatList turns the reply into recentchat rows for a new
 * RecentChatAdapter. A tapped row opens ActivityChatScreen with the partner's name, user id and
 * chat address; status 504 signs the user out to Login.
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
import prirario.main.activity.ActivityChatScreen;
import prirario.main.activity.Login;
import prirario.main.adapter.RecentChatAdapter;
import prirario.main.chat.xmpp.XMPP;
import prirario.main.model.recentchat;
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
 * The user's conversations, newest first, with each partner's unread count; a row opens the chat.
 * Reloaded on every resume, so counts read on the chat screen are gone on return.
 */
public class RecentChat extends Fragment {
    RecyclerView recycler_view_list;
    TextView tv_message;
    ProgressDialog mProgressBar;
    /**
     * Replaced as a whole on each successful reply; taps read it at tap time, so they match the
     * adapter built from the same list.
     */
    ArrayList<recentchat> chatlist = new ArrayList<>();
    CommanClass cc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        cc = new CommanClass(getActivity());
        recycler_view_list = (RecyclerView) rootView.findViewById(R.id.recycler_view_list);
        tv_message = (TextView) rootView.findViewById(R.id.tv_message);
        recycler_view_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler_view_list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                // Click handlers are set as rows attach and find their item by adapter position
                // when tapped, so a recycled row opens the conversation it now shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = recycler_view_list.getChildAdapterPosition(view);
                        // NO_POSITION means the row is being removed or not yet laid out, and such
                        // a tap does nothing.
                        if (position != RecyclerView.NO_POSITION) {
                            recentchat chat = chatlist.get(position);
                            // The id extra is the partner's full chat address, built from the user
                            // id, the chat host and the fixed resource that XMPP.login uses: user
                            // 42 becomes "42@" + HOST1 + "/Smack".
                            startActivity(new Intent(getActivity(), ActivityChatScreen.class).putExtra("username", chat.getFirst_name())
                                    .putExtra("user_to", chat.getUser_id()).putExtra("id", chat.getUser_id() + "@" + XMPP.HOST1 + "/Smack"));
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connectivity is checked on every resume, so an offline user sees the snackbar each time
        // the screen comes back.
        if (cc.isConnectingToInternet()) {
            CallGetChatList();
        } else {
            cc.showSnackbar(recycler_view_list, getString(R.string.no_internet));
        }
    }

    private void CallGetChatList() {
        // Each load shows its own dialog until the reply or the error listener dismisses it.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, URL.chat_history_list,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        jsonParseChatList(response);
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
                // The stored session token; when the server no longer accepts it, the reply has
                // status 504.
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseChatList(String response) {
        // A reply that comes after the user left this screen has no screen to fill.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Closed before the status is read, so every parsed reply ends the wait.
            mProgressBar.dismiss();
            if (jsonObject.getInt("status_code") == 200) {
                chatlist = new ArrayList<>();
                // Record order is kept as sent. All seven keys are required and message_count must
                // be a number, or getInt throws and the whole reply is dropped.
                JSONArray records = jsonObject.getJSONObject("data").getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject jo = records.getJSONObject(i);
                    recentchat r = new recentchat();
                    r.setUser_id(jo.getString("user_id"));
                    r.setFirst_name(jo.getString("first_name"));
                    r.setMessage(jo.getString("message"));
                    r.setCreated_at(jo.getString("created_at"));
                    r.setOnline(jo.getString("online"));
                    r.setUser_image(jo.getString("user_image"));
                    r.setMessage_count(jo.getInt("message_count"));
                    chatlist.add(r);
                }
                // The message view shows only when there are no conversations, yet its text is
                // always updated from the reply.
                tv_message.setVisibility(chatlist.isEmpty() ? View.VISIBLE : View.GONE);
                tv_message.setText(jsonObject.getString("message"));
                recycler_view_list.setAdapter(new RecentChatAdapter(getActivity(), chatlist));
            } else if (jsonObject.getInt("status_code") == 504) {
                // Status 504: logoutapp runs, the message is toasted, Login opens and the host
                // activity finishes so Back does not return to it.
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();
            } else {
                // Any other status keeps the current rows and adapter and shows the server's
                // message.
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON only closes the dialog.
            mProgressBar.dismiss();
        }
    }
}
