/*
 * Checks live chat between two members: bothOnline() creates them, signs this install in as B,
 * connects A on a separate XMPP object whose listener records every message body A receives, logs
 * B in on the shared XMPP instance and starts LiveAppService. Tests then send from A, wait for the
 * backend to store the chat, and read the unread count and last message from a fresh RecentChat
 * and the message list from an ActivityChatScreen opened on A. A's connection is closed after
 * every test.
 */
package prirario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import prirario.main.activity.ActivityChatScreen;
import prirario.main.chat.dao.MessageItem;
import prirario.main.chat.service.LiveAppService;
import prirario.main.chat.xmpp.XMPP;
import prirario.main.fragment.RecentChat;

/** Chat between member A, on another phone, and member B, on this one. */
public class ChatTest extends AppTest {
    /**
     * Member ids returned by the backend, filled by bothOnline().
     */
    String a, b;
    XMPPTCPConnection phoneA;
    /**
     * Copy-on-write because Smack's async listener adds from its own thread while waitFor reads on
     * the test thread.
     */
    final List<String> receivedByA = new CopyOnWriteArrayList<>();

    private void bothOnline() throws Exception {
        a = member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        b = member("ravi@example.com", "Ravi", "0", "1990-01-01", "Delhi");
        signIn(b);
        XMPP other = new XMPP();
        // A logs in on a new XMPP object rather than the shared instance that B uses below.
        other.login(a, backend.token(a), "Available", a);
        phoneA = other.getConnection(null);
        // Only MESSAGE stanzas reach this listener, so the cast to Message always holds.
        phoneA.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                receivedByA.add(((Message) packet).getBody());
            }
        }, StanzaTypeFilter.MESSAGE);
        // B signed in as MPin leaves it, with the service listening
        XMPP.getInstance().login(b, backend.token(b), "Available", b);
        LiveAppService service = Robolectric.buildService(LiveAppService.class).create().startCommand(0, 1).get();
        // Nothing is sent until the service's listened field is set; this keeps messages from A
        // from arriving before the service is listening.
        waitFor(() -> ReflectionHelpers.getField(service, "listened") != null);
    }

    @After
    public void disconnect() {
        // phoneA stays null if a test never reached bothOnline or failed before the connection
        // existed.
        if (phoneA != null) {
            phoneA.disconnect();
        }
    }

    private void send(String body) throws Exception {
        Message message = new Message(b + "@127.0.0.1/Smack", Message.Type.chat);
        message.setBody(body);
        phoneA.sendStanza(message);
    }

    /** B's only row in the recent chats, as RecentChat shows it. */
    private View recentRow() throws Exception {
        // RecentChat is hosted in a bare activity; commitNow adds it synchronously so its views
        // can be looked up straight away.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecentChat()).commitNow();
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_view_list);
        // Waiting for exactly one laid-out child as well as one item ensures getChildAt(0) is a
        // bound row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ActivityChatScreen chatWithA() {
        // id is A's full address built from XMPP.HOST1, while user_to carries only A's member id.
        return start(ActivityChatScreen.class, new Intent().putExtra("username", "Asha").putExtra("user_to", a)
                .putExtra("id", a + "@" + XMPP.HOST1 + "/Smack"));
    }

    private static List<MessageItem> shown(ActivityChatScreen screen) {
        // Reads the screen's private message list through reflection, in display order.
        return ReflectionHelpers.getField(screen, "messages");
    }

    @Test
    public void messagesGoBothWaysLive() throws Exception {
        bothOnline();
        send("Hello :)");
        // The backend must have stored the message before the recent row is read, or the row would
        // be missing.
        waitFor(() -> backend.chatCount() == 1);
        View row = recentRow();
        assertEquals("Hello :)", text(row, R.id.tv_message));
        // One unread message from A.
        assertEquals("1", text(row, R.id.tv_count));

        ActivityChatScreen screen = chatWithA();
        // The one earlier message is loaded as history when the screen opens.
        waitFor(() -> shown(screen).size() == 1);
        send("How are you?");
        waitFor(() -> shown(screen).size() == 2);
        assertEquals("How are you?", shown(screen).get(1).message);
        // An incoming message is stored with outMessage false.
        assertFalse(shown(screen).get(1).outMessage);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // the emoji code is drawn as its image
        CharSequence first = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText();
        // getView with a null convertView inflates a fresh row, so the span count comes from the
        // adapter's own formatting of ":)".
        assertEquals(1, ((Spanned) first).getSpans(0, first.length(), ImageSpan.class).length);

        type(screen, R.id.et_message, "Fine, thanks");
        click(screen, R.id.btn_send);
        // The typed text must reach A's connection and also be added to the screen as the third,
        // outgoing message.
        waitFor(() -> receivedByA.contains("Fine, thanks"));
        waitFor(() -> shown(screen).size() == 3 && shown(screen).get(2).outMessage);
    }

    @Test
    public void openingTheChatMarksItRead() throws Exception {
        bothOnline();
        send("First");
        send("Second");
        // Both messages are stored, so the recent row must show an unread count of "2".
        waitFor(() -> backend.chatCount() == 2);
        assertEquals("2", text(recentRow(), R.id.tv_count));
        ActivityChatScreen screen = chatWithA();
        waitFor(() -> shown(screen).size() == 2);
        // Opening the screen clears B's unread count on the backend; each recentRow() call builds
        // a new RecentChat, so the row below shows the reloaded state.
        waitFor(() -> backend.unread(b) == 0);
        assertEquals(View.GONE, recentRow().findViewById(R.id.tv_count).getVisibility());
    }
}
