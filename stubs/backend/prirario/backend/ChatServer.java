/*
 * Each loopback connection gets its own thread. That session answers SASL PLAIN, restarts the
 * stream to offer bind and session, and joins the list that isOnline and message delivery read
 * only when bind succeeds; it leaves that list when the socket ends. RFC 6120 has an entity answer
 * an IQ get or set it does not understand with a service-unavailable error, but this stub gives
 * any such IQ an empty result.
 */
package prirario.backend;

import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's chat server, which can't be had here: the smallest XMPP server that
 * Smack 4.1's login and messaging need, over a plain loopback socket (the served embeddable
 * server offers SASL only after STARTTLS). Stream, SASL PLAIN against the backend's members,
 * resource bind, session, an empty roster, presence, and message routing between connected
 * members; each routed message is recorded in the backend's chat history. Stanzas are parsed and
 * written with Smack's own classes.
 */
class ChatServer {
    private final Backend backend;
    private final String host;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    ChatServer(Backend backend, String host, int port) throws IOException {
        this.backend = backend;
        this.host = host;
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Session session = new Session(server.accept());
                        Thread thread = new Thread(session, "chat-session");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "chat-accept");
        accept.setDaemon(true);
        accept.start();
    }

    boolean isOnline(String userId) {
        for (Session session : sessions) {
            if (userId.equals(session.user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the connections of every member (a fresh backend keeps no old logins).
     */
    void closeAll() {
        for (Session session : sessions) {
            session.close();
        }
    }

    private class Session implements Runnable {
        final Socket socket;
        Writer out;
        String user, jid;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(CharSequence xml) throws IOException {
            out.write(xml.toString());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private XmlPullParser openStream(Reader in, String features) throws Exception {
            XmlPullParser parser = PacketParserUtils.newXmppParser(in);
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
                    + UUID.randomUUID() + "' from='" + host + "' version='1.0'><stream:features>" + features + "</stream:features>");
            return parser;
        }

        @Override
        public void run() {
            try {
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XmlPullParser parser = openStream(in, "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>");
                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                        break;
                    }
                    if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals("auth")) {
                        // PLAIN: authzid NUL authcid NUL password
                        String[] parts = new String(Base64.getDecoder().decode(parser.nextText().trim()), StandardCharsets.UTF_8).split("\0", -1);
                        String localPart = parts.length == 3 ? parts[1].split("@")[0] : "";
                        if (parts.length == 3 && backend.chatLogin(localPart, parts[2])) {
                            user = localPart;
                            write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                            parser = openStream(in, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
                        } else {
                            write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                        }
                    } else if (name.equals("iq") || name.equals("message") || name.equals("presence")) {
                        handle(PacketParserUtils.parseStanza(parser));
                    } else {
                        PacketParserUtils.parseElement(parser);
                    }
                }
                write("</stream:stream>");
            } catch (Exception e) {
                // the member went away
            } finally {
                sessions.remove(this);
                close();
            }
        }

        private void handle(Stanza stanza) throws IOException {
            if (user == null) {
                return;
            }
            if (stanza instanceof IQ) {
                IQ iq = (IQ) stanza;
                if (iq.getType() != IQ.Type.get && iq.getType() != IQ.Type.set) {
                    return;
                }
                IQ result;
                if ("bind".equals(iq.getChildElementName())) {
                    String resource = iq instanceof Bind ? ((Bind) iq).getResource() : null;
                    jid = user + "@" + host + "/" + (resource == null ? "Smack" : resource);
                    result = Bind.newResult(jid);
                    result.setStanzaId(iq.getStanzaId());
                    result.setType(IQ.Type.result);
                    sessions.add(this);
                } else if ("jabber:iq:roster".equals(iq.getChildElementNamespace())) {
                    write("<iq type='result' id='" + iq.getStanzaId() + "' to='" + jid + "'><query xmlns='jabber:iq:roster'/></iq>");
                    return;
                } else {
                    // session and anything else: an empty result
                    result = IQ.createResultIQ(iq);
                }
                result.setTo(jid);
                write(result.toXML());
            } else if (stanza instanceof Message && jid != null) {
                Message message = (Message) stanza;
                String to = message.getTo() == null ? "" : message.getTo().split("@")[0];
                if (message.getBody() == null || to.isEmpty()) {
                    return;
                }
                message.setFrom(jid);
                backend.chatRouted(user, to, message.getBody());
                for (Session session : sessions) {
                    if (to.equals(session.user)) {
                        session.write(message.toXML());
                    }
                }
            }
        }
    }
}
