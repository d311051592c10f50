/*
 * A started service that, on each start command, makes sure the chat connection is signed in and
 * has one message listener. The sign-in runs on a new thread because connecting and logging in
 * block. START_STICKY lets the system restart the service after killing it. Each message goes to
 * whichever listener is in the static packetListener at that moment, and onDestroy disconnects the
 * shared connection.
 */
package prirario.main.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import prirario.main.chat.data.AppSettings;
import prirario.main.chat.xmpp.XMPP;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Keeps the member's chat connection (signing in again with the stored chat account when it is
 * gone) and hands each incoming message to the screen registered as packetListener.
 */
public class LiveAppService extends Service {
    /**
     * Set and cleared by a screen; while it is null, messages still arrive and are dropped.
     */
    public static LivePacketListener packetListener;
    private XMPPTCPConnection listened;

    private final StanzaListener stanzaListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            // Read once into a local, so a screen clearing the field between the check and the
            // call cannot cause a null call.
            LivePacketListener listener = packetListener;
            if (listener != null) {
                listener.OnPacketReceived(packet);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                XMPPTCPConnection connection = XMPP.getInstance().getConnection(LiveAppService.this);
                try {
                    // A missing or unauthenticated connection leads to a new login, which replaces
                    // the shared one; the user name doubles as nickname.
                    if (connection == null || !connection.isAuthenticated()) {
                        String user = AppSettings.getUser(LiveAppService.this);
                        XMPP.getInstance().login(user, AppSettings.getPassword(LiveAppService.this),
                                AppSettings.getStatus(LiveAppService.this), user);
                        connection = XMPP.getInstance().getConnection(LiveAppService.this);
                    }
                    listen(connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return START_STICKY;
    }

    private synchronized void listen(XMPPTCPConnection connection) {
        // Repeated start commands can arrive with the same connection; comparing with the last one
        // keeps the listener from being added twice.
        if (listened != connection) {
            connection.addAsyncStanzaListener(stanzaListener, StanzaTypeFilter.MESSAGE);
            listened = connection;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XMPPTCPConnection connection = XMPP.getInstance().getConnection(this);
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
