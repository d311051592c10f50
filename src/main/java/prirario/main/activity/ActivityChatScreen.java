/*
 * Shows one conversation. onCreate reads the partner from the intent extras, binds the list
 * adapter to the shared messages list and, when online, fetches the stored history. While the
 * screen is in front it is LiveAppService's packet listener, so chat messages from the partner are
 * appended as they arrive and each one sends a read-mark request. Outgoing text goes out as a chat
 * stanza and is appended locally. The history response is put in front of messages and then
 * triggers one read-mark request, which reuses makeJsonChat with its response ignored.
 */
package prirario.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import prirario.main.R;
import prirario.main.chat.adapter.LiveChatAdapter;
import prirario.main.chat.dao.ChatItem;
import prirario.main.chat.dao.MessageItem;
import prirario.main.chat.service.LiveAppService;
import prirario.main.chat.service.LivePacketListener;
import prirario.main.chat.xmpp.XMPP;
import prirario.main.model.Chathistory;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation with one member (extras username, user_to and id, the partner's chat
 * address): the history, then messages both ways live over the chat connection. The partner's
 * messages are marked read when shown.
 */
public class ActivityChatScreen extends AppCompatActivity implements LivePacketListener {
    /**
     * username is the toolbar title and display name, user_to is the partner key used in the
     * history and read-mark URLs and to match incoming senders, and id is the address that
     * outgoing stanzas go to.
     */
    String username, user_to, id;
    CommanClass cc;
    ListView listview;
    EditText et_message;
    LinearLayout activity_chat_screen;
    LiveChatAdapter adapter;
    /**
     * Given to the adapter at construction; jsonParseHistory inserts into this list directly and
     * then notifies the adapter.
     */
    ArrayList<MessageItem> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_screen);
        cc = new CommanClass(this);
        username = getIntent().getStringExtra("username");
        user_to = getIntent().getStringExtra("user_to");
        id = getIntent().getStringExtra("id");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(username);
        listview = (ListView) findViewById(R.id.listview);
        et_message = (EditText) findViewById(R.id.et_message);
        activity_chat_screen = (LinearLayout) findViewById(R.id.activity_chat_screen);
        ChatItem chatItem = new ChatItem();
        // The ChatItem only names the partner: its opponent is the chat address id and its display
        // name is the username extra.
        chatItem.opponent = id;
        chatItem.opponentDisplay = username;
        adapter = new LiveChatAdapter(this, chatItem, messages, username, false);
        listview.setAdapter(adapter);
        ((Button) findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Offline, only the snackbar shows; the history is requested here alone, once per
        // creation.
        if (cc.isConnectingToInternet()) {
            makeJsonChat(URL.chat_history_message + user_to, true);
        } else {
            cc.showSnackbar(activity_chat_screen, getString(R.string.no_internet));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // LiveAppService keeps a single static listener, so packets go to the screen resumed last;
        // registering here rather than in onCreate lets a screen that comes back to the front take
        // them again.
        LiveAppService.packetListener = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if it still points at this screen, so a chat screen resumed in the meantime
        // keeps its registration; a paused screen receives no packets.
        if (LiveAppService.packetListener == this) {
            LiveAppService.packetListener = null;
        }
    }

    /**
     * Time for messages made on this device; Locale.US keeps the digits ASCII whatever the device
     * language, and HH is the 24-hour clock.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private void sendMessage() {
        // Trimmed first, so text made only of spaces counts as empty and nothing is sent.
        String text = et_message.getText().toString().trim();
        if (text.equals("")) {
            return;
        }
        try {
            Message message = new Message(id, Message.Type.chat);
            message.setBody(text);
            // The item is added only after sendStanza returns, so if getting the connection or
            // sending throws, the list and the typed text stay as they were and the error snackbar
            // shows instead.
            XMPP.getInstance().getConnection(this).sendStanza(message);
            MessageItem item = new MessageItem();
            item.message = text;
            item.date = now();
            item.outMessage = true;
            adapter.add(item);
            et_message.setText("");
        } catch (Exception e) {
            cc.showSnackbar(activity_chat_screen, getString(R.string.ws_error));
        }
    }

    /**
     * Runs on the connection's thread: a chat message from this partner is shown and marked read.
     */
    @Override
    public void OnPacketReceived(Packet packet) {
        // The sender is matched by prefix plus "@": with user_to "42", "42@host/res" passes but
        // "420@host" does not; messages without a body are skipped.
        if (packet instanceof Message && ((Message) packet).getBody() != null
                && packet.getFrom() != null && packet.getFrom().startsWith(user_to + "@")) {
            MessageItem item = new MessageItem();
            item.message = ((Message) packet).getBody();
            // Incoming items leave outMessage at its default and get the local receive time, not a
            // server time.
            item.date = now();
            adapter.add(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run on the UI thread rather than the connection's thread; each received
                    // message sends its own read-mark request.
                    makeJsonChat(URL.chat_history_message_read + user_to, false);
                }
            });
        }
    }

    /**
     * The history (then its read mark), or the read mark alone.
     */
    private void makeJsonChat(String url, final boolean history) {
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // For a read mark the body is ignored; only a network error is shown.
                        if (history) {
                            jsonParseHistory(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cc.showSnackbar(activity_chat_screen, getString(R.string.ws_error));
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
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseHistory(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status_code") == 200) {
                JSONArray data = jsonObject.getJSONArray("data");
                ArrayList<MessageItem> history = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jo = data.getJSONObject(i);
                    Chathistory chat = new Chathistory();
                    chat.from_id = jo.getString("from_id");
                    chat.message = jo.getString("message");
                    chat.created_at = jo.getString("created_at");
                    // A message is outgoing when its sender equals the stored user_id; with
                    // user_id "7", from_id "7" is outgoing and "9" incoming.
                    chat.outMessage = chat.from_id.equals(cc.loadPrefString("user_id"));
                    MessageItem item = new MessageItem();
                    item.message = chat.message;
                    item.date = chat.created_at;
                    item.outMessage = chat.outMessage;
                    history.add(item);
                }
                // Live messages that came before the history stay after it.
                messages.addAll(0, history);
                adapter.notifyDataSetChanged();
                // The read mark is sent only after a 200 history, so messages are marked once they
                // are on screen.
                makeJsonChat(URL.chat_history_message_read + user_to, false);
            } else if (jsonObject.getInt("status_code") == 504) {
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(ActivityChatScreen.this, Login.class));
                finish();
            } else {
                cc.showSnackbar(activity_chat_screen, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // A malformed body or a missing key is only logged; the list stays as it was and no
            // read mark is sent.
            e.printStackTrace();
        }
    }
}
