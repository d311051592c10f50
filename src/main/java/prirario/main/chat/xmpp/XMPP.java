/*
 * Holds the process's single chat connection behind a lazily made singleton. login builds a plain
 * TCP configuration for the set host and port, connects, authenticates and then sends one
 * available presence with the status. Only after all three steps succeed does getConnection return
 * the new connection.
 */
package prirario.main.chat.xmpp;

import android.content.Context;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.IOException;

/**
 * The member's one chat connection. The settings chat.host and chat.port point it at another
 * server; the defaults are the backend's host and the usual XMPP port.
 */
public class XMPP {
    public static String HOST1 = System.getProperty("chat.host", "203.0.113.10");
    /**
     * Read once at class load; a non-numeric chat.port makes parseInt throw there.
     */
    static int PORT = Integer.parseInt(System.getProperty("chat.port", "5222"));

    private static XMPP instance;
    private XMPPTCPConnection connection;

    public static synchronized XMPP getInstance() {
        if (instance == null) {
            instance = new XMPP();
        }
        return instance;
    }

    /**
     * The connection of the last login; null before any.
     */
    public XMPPTCPConnection getConnection(Context context) {
        return connection;
    }

    /**
     * Connects and signs in as user (its local part; resource "Smack"), then announces status.
     * A connection of an earlier login is closed first.
     */
    public synchronized void login(String user, String password, String status, String nickname)
            throws XMPPException, SmackException, InterruptedException, IOException {
        // Closing the earlier connection first means a failed login leaves no connected session
        // behind.
        if (connection != null) {
            connection.disconnect();
        }
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(HOST1)
                .setHost(HOST1)
                .setPort(PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, password)
                .setResource("Smack")
                .setSendPresence(false)
                .build();
        XMPPTCPConnection newConnection = new XMPPTCPConnection(config);
        newConnection.connect();
        newConnection.login();
        // setSendPresence(false) stops login from sending presence itself, so this stanza is what
        // puts the user online with the given status.
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        newConnection.sendStanza(presence);
        connection = newConnection;
    }
}
