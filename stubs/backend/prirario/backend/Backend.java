package prirario.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's REST backend, which can't be had here: the API at the paths of the app's
 * network/URL.java, in memory, with its chat server (ChatServer) in the same process. Accounts with
 * e-mail OTP, password and M-pin; profiles, photos and galleries (served over HTTP under
 * /photos/); encounters, likes, matches, crushes, favourites, waves and blocks; new, top and nearby
 * members; settings, support, membership plans, payments with a single free trial, the wallet;
 * and the chat history of what the chat server routed. Mail (OTP, new password, new M-pin) goes to
 * an outbox that is printed and that tests read. Every reply is {"status_code", "message",
 * "data"}; a token it does not know gets 504.
 */
public class Backend {
    public static final String CLIENT_KEY = "prirario-android", CLIENT_SECRET = "9f2c41d7e6b84a13";
    static final String[] ADMIN_WAVES = {"Hi there!", "You have a lovely smile", "Would you like to chat?"};
    /** ID, Days, Rs, amount, us_RS, us_amount */
    static final String[][] PLANS = {{"1", "Free", "Rs 0", "0.00", "$ 0", "0.00"}, {"2", "7 Days", "Rs 0", "0.00", "$ 0", "0.00"},
            {"3", "1 Month", "Rs 499", "499.00", "$ 9.99", "9.99"}, {"4", "3 Months", "Rs 1199", "1199.00", "$ 24.99", "24.99"}};
    static final String[] PROFILE_FIELDS = {"first_name", "last_name", "address", "zipcode", "city", "country", "religion",
            "user_status", "height", "weight", "body_type", "complextion", "smoking", "drinking", "language", "education",
            "profession", "entertainment", "hobbies", "interest", "mobile", "dob", "gender", "here_to", "whome_to"};
    static final String[] SETTINGS = {"message", "matches", "gift", "likes", "crush", "wave"};

    private static Backend instance;
    /** every mail sent: {to, subject, body} */
    public final List<String[]> outbox = new ArrayList<>();
    final String base;
    final ChatServer chat;
    final Random random = new Random();
    final Map<String, Member> members = new LinkedHashMap<>();
    /** relations as "from>to" user ids */
    public final Set<String> likes = new HashSet<>(), unlikes = new HashSet<>(), blocks = new HashSet<>(), crushes = new HashSet<>(),
            favourites = new HashSet<>();
    public final List<String[]> waves = new ArrayList<>(), support = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();
    int nextId = 1;

    static class Member {
        String id, email, password, otp, pin = "", token = "", wallet = "0.00";
        boolean verified, premium, trialUsed;
        double lat = Double.NaN, lon = Double.NaN;
        String photo = "";
        final Map<String, String> fields = new HashMap<>();
        final Map<String, String> settings = new HashMap<>();
        final List<String> gallery = new ArrayList<>();
        final List<JSONObject> transactions = new ArrayList<>();

        String get(String key) {
            String value = fields.get(key);
            return value == null ? "" : value;
        }
    }

    static class Chat {
        String from, to, message, createdAt;
        boolean read;
    }

    /**
     * Starts the backend on 127.0.0.1 at the port of the app's api.url setting, and its chat server
     * at chat.port; a second call gives the running one.
     */
    public static synchronized Backend start() throws IOException {
        if (instance == null) {
            java.net.URL api = new java.net.URL(System.getProperty("api.url", "http://127.0.0.1:18080/api/v1/"));
            instance = new Backend(api.getPort(), System.getProperty("chat.host", "127.0.0.1"),
                    Integer.parseInt(System.getProperty("chat.port", "15222")));
        }
        return instance;
    }

    private Backend(int port, String chatHost, int chatPort) throws IOException {
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        chat = new ChatServer(this, chatHost, chatPort);
    }

    /**
     * Forgets every member and all that they did.
     */
    public synchronized void reset() {
        chat.closeAll();
        for (Set<String> set : java.util.Arrays.asList(likes, unlikes, blocks, crushes, favourites)) {
            set.clear();
        }
        members.clear();
        waves.clear();
        support.clear();
        chats.clear();
        photos.clear();
        outbox.clear();
    }

    /**
     * The last mail sent to this address, or null.
     */
    public synchronized String lastMail(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i)[0].equals(email)) {
                return outbox.get(i)[2];
            }
        }
        return null;
    }

    private void mail(String to, String subject, String body) {
        outbox.add(new String[]{to, subject, body});
        System.out.println("[backend mail] to " + to + ": " + subject + ": " + body);
    }

    // ---- chat server's calls

    /** A member signs in to chat with the session token that the REST API gave. */
    synchronized boolean chatLogin(String userId, String password) {
        Member m = members.get(userId);
        return m != null && !m.token.isEmpty() && m.token.equals(password);
    }

    synchronized void chatRouted(String from, String to, String message) {
        Chat chat = new Chat();
        chat.from = from;
        chat.to = to;
        chat.message = message;
        chat.createdAt = now();
        chats.add(chat);
    }

    // ---- HTTP

    static class Reply extends Exception {
        final int code;
        final Object data;

        Reply(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    static Reply ok(String message, Object data) {
        return new Reply(200, message, data);
    }

    static Reply fail(String message) {
        return new Reply(400, message, new JSONArray());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        if (path.startsWith("/photos/")) {
            synchronized (this) {
                body = photos.get(path.substring("/photos/".length()));
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            type = "image/jpeg";
        } else {
            Reply reply;
            try {
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                parseQuery(exchange.getRequestURI().getRawQuery(), params);
                parseBody(exchange, params, files);
                synchronized (this) {
                    reply = api(exchange, path.replaceFirst("^.*/api/v1/", ""), params, files);
                }
            } catch (Reply r) {
                reply = r;
            } catch (Exception e) {
                reply = new Reply(500, String.valueOf(e), new JSONArray());
            }
            try {
                body = new JSONObject().put("status_code", reply.code).put("message", reply.getMessage())
                        .put("data", reply.data).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /**
     * A form body, or a multipart one whose file parts go to files and text parts to params.
     */
    private static void parseBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
            buffer.write(chunk, 0, n);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("multipart/form-data")) {
            parseQuery(buffer.toString("UTF-8"), params);
            return;
        }
        String boundary = "--" + contentType.replaceFirst(".*boundary=", "").replace("\"", "").split(";")[0];
        // ISO-8859-1 keeps one char a byte, so file parts come back byte for byte
        String all = buffer.toString("ISO-8859-1");
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                files.put(name.group(1), content.getBytes("ISO-8859-1"));
            } else {
                params.put(name.group(1), new String(content.getBytes("ISO-8859-1"), StandardCharsets.UTF_8));
            }
        }
    }

    private static String require(Map<String, String> params, String key, String label) throws Reply {
        String value = params.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw fail("Please enter " + label);
        }
        return value.trim();
    }

    private Member other(Member me, String id) throws Reply {
        Member member = members.get(id);
        if (member == null || member == me) {
            throw fail("Member not found");
        }
        return member;
    }

    private Reply api(HttpExchange exchange, String path, Map<String, String> p, Map<String, byte[]> files)
            throws Reply, JSONException {
        if (!CLIENT_KEY.equals(exchange.getRequestHeaders().getFirst("clientkey"))
                || !CLIENT_SECRET.equals(exchange.getRequestHeaders().getFirst("clientsecret"))) {
            return new Reply(401, "Unknown client", new JSONArray());
        }
        // the paths without a session
        switch (path) {
            case "user/register":
                return register(p);
            case "user/login": {
                Member m = byEmail(p.get("email"));
                if (m == null || !m.password.equals(p.get("password"))) {
                    throw fail("Invalid email or password");
                }
                m.token = UUID.randomUUID().toString();
                JSONObject data = profile(m).put("token", m.token);
                return ok("Login successful", data);
            }
            case "user/forgot_password": {
                Member m = byEmail(require(p, "email", "email"));
                if (m == null) {
                    throw fail("This email is not registered");
                }
                m.password = Integer.toString(10000000 + random.nextInt(90000000), 36);
                mail(m.email, "Your new password", m.password);
                return ok("A new password has been sent to your email", new JSONArray());
            }
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        Member me = null;
        for (Member m : members.values()) {
            if (!m.token.isEmpty() && m.token.equals(token)) {
                me = m;
            }
        }
        if (me == null) {
            return new Reply(504, "Your session has expired, please login again", new JSONArray());
        }
        if (path.equals("user/email_verify_pin")) {
            if (!me.otp.equals(p.get("m_pin"))) {
                throw fail("Invalid OTP");
            }
            me.verified = true;
            return ok("Your email is verified", profile(me));
        }
        if (!me.verified) {
            throw fail("Please verify your email first");
        }
        switch (path) {
            case "user/create_pin":
                me.pin = require(p, "user_pin", "M-pin");
                return ok("M-pin created", new JSONArray());
            case "user/verify_pin":
                if (me.pin.isEmpty() || !me.pin.equals(p.get("user_pin"))) {
                    throw fail("Invalid M-pin");
                }
                return ok("M-pin verified", profile(me));
            case "user/forgot_user_pin":
                me.pin = require(p, "user_pin", "new M-pin");
                mail(me.email, "Your new M-pin", me.pin);
                return ok("A new M-pin has been sent to your email", new JSONArray());
            case "user/change_password":
                if (!me.password.equals(p.get("password"))) {
                    throw fail("Old password is wrong");
                }
                me.password = require(p, "new_password", "new password");
                return ok("Password changed", new JSONArray());
            case "user/change_user_pin":
                if (!me.pin.equals(p.get("user_mpin"))) {
                    throw fail("Old M-pin is wrong");
                }
                me.pin = require(p, "user_new_mpin", "new M-pin");
                return ok("M-pin changed", new JSONArray());
            case "user/logout":
                me.token = "";
                return ok("Logged out", new JSONArray());
            case "user/details": {
                Member m = members.get(p.get("user_id"));
                if (m == null || m != me && blocked(me, m)) {
                    throw fail("Member not found");
                }
                return ok("Member details", profile(m));
            }
            case "user/update":
                for (String field : PROFILE_FIELDS) {
                    if (p.containsKey(field)) {
                        me.fields.put(field, p.get(field).trim());
                    }
                }
                return ok("Profile updated", new JSONArray());
            case "user/update_profile":
            case "user/image/add": {
                byte[] image = files.get("image");
                if (image == null || image.length == 0) {
                    throw fail("Please choose an image");
                }
                String name = UUID.randomUUID() + ".jpg";
                photos.put(name, image);
                if (path.equals("user/update_profile")) {
                    me.photo = name;
                    return ok("Profile photo updated", new JSONArray());
                }
                me.gallery.add(name);
                return ok("Image added", new JSONArray());
            }
            case "user/update_gender":
                if (!"0".equals(p.get("gender")) && !"1".equals(p.get("gender"))) {
                    throw fail("Please select gender");
                }
                me.fields.put("gender", p.get("gender"));
                return ok("Gender updated", new JSONArray());
            case "user/image/list": {
                Member m = members.get(p.get("user_id"));
                JSONArray images = new JSONArray();
                for (String name : m == null ? new ArrayList<String>() : m.gallery) {
                    images.put(new JSONObject().put("image", base + "/photos/" + name));
                }
                return ok(images.length() == 0 ? "No images yet" : "Images", images);
            }
            case "user/like":
            case "user/unlike":
            case "user/crush":
            case "user/favourite":
            case "user/block":
            case "user/block/remove":
            case "user/wave":
                return act(me, path, p);
            case "list/play_winger":
                return list(me, encounters(me, p));
            case "list/like_list":
                return list(me, related(me, likes, true));
            case "list/like_you_list":
                return list(me, related(me, likes, false));
            case "list/my_match": {
                List<Member> matches = related(me, likes, true);
                matches.retainAll(related(me, likes, false));
                return list(me, matches);
            }
            case "list/crush/in":
                return list(me, related(me, crushes, false));
            case "list/favourite":
                return list(me, related(me, favourites, true));
            case "list/block":
                return list(me, related(me, blocks, true));
            case "list/new_users": {
                List<Member> all = visible(me);
                Collections.reverse(all);
                return list(me, all);
            }
            case "list/top_member": {
                List<Member> all = visible(me);
                Collections.sort(all, new Comparator<Member>() {
                    @Override
                    public int compare(Member a, Member b) {
                        return likedCount(b) - likedCount(a);
                    }
                });
                return list(me, all);
            }
            case "list/near_by":
            case "list/search":
                return nearby(me, p);
            case "list/admin/waves": {
                JSONArray data = new JSONArray();
                for (String text : ADMIN_WAVES) {
                    data.put(new JSONObject().put("message", text));
                }
                return ok("Waves", data);
            }
            case "list/wave/in":
            case "list/wave/out": {
                boolean in = path.endsWith("in");
                List<Member> visible = visible(me);
                JSONArray records = new JSONArray();
                for (int i = waves.size() - 1; i >= 0; i--) {
                    String[] w = waves.get(i);
                    Member other = members.get(in ? w[0] : w[1]);
                    if ((in ? w[1] : w[0]).equals(me.id) && other != null && visible.contains(other)) {
                        records.put(record(other).put("wave_text", w[2]).put("add_date", w[3]));
                    }
                }
                return records(records);
            }
            case "user/settings":
                for (String key : SETTINGS) {
                    String value = p.get(key.equals("likes") ? "like" : key);
                    if (value != null) {
                        me.settings.put(key, value);
                    }
                }
                return ok("Settings saved", new JSONArray().put(settings(me)));
            case "user/support":
                support.add(new String[]{me.id, require(p, "subject", "subject"), require(p, "message", "message")});
                return ok("Thanks, we will get back to you soon", new JSONArray());
            case "list/memmbership": {
                JSONArray data = new JSONArray();
                for (String[] plan : PLANS) {
                    data.put(new JSONObject().put("ID", plan[0]).put("Days", plan[1]).put("Rs", plan[2]).put("amount", plan[3])
                            .put("us_RS", plan[4]).put("us_amount", plan[5]));
                }
                return ok("Plans", data);
            }
            case "user/payment":
                return payment(me, p);
            case "user/wallet":
                return ok("Wallet", new JSONObject().put("amount", me.wallet));
            case "user/transaction/details": {
                JSONArray data = new JSONArray(me.transactions);
                return ok(data.length() == 0 ? "No transactions yet" : "Transactions", data);
            }
            case "list/chat_history":
                return chatList(me);
            case "user/chat_history_message": {
                JSONArray data = new JSONArray();
                for (Chat c : chats) {
                    if (c.from.equals(me.id) && c.to.equals(p.get("user_id")) || c.to.equals(me.id) && c.from.equals(p.get("user_id"))) {
                        data.put(new JSONObject().put("from_id", c.from).put("to_id", c.to).put("message", c.message)
                                .put("is_read", c.read ? "1" : "0").put("created_at", c.createdAt));
                    }
                }
                return ok("Messages", data);
            }
            case "user/chat_history_message_read":
                for (Chat c : chats) {
                    if (c.to.equals(me.id) && c.from.equals(p.get("user_id"))) {
                        c.read = true;
                    }
                }
                return ok("Messages read", new JSONArray());
        }
        return new Reply(404, "Unknown path " + path, new JSONArray());
    }

    private Member byEmail(String email) {
        for (Member m : members.values()) {
            if (m.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return m;
            }
        }
        return null;
    }

    private Reply register(Map<String, String> p) throws Reply, JSONException {
        String[][] required = {{"first_name", "first name"}, {"last_name", "last name"}, {"email", "email"},
                {"password", "password"}, {"mobile", "mobile number"}, {"dob", "date of birth"}, {"country", "country"},
                {"city", "city"}};
        for (String[] field : required) {
            require(p, field[0], field[1]);
        }
        if (byEmail(p.get("email")) != null) {
            throw fail("This email is already registered");
        }
        Member m = newMember(p.get("email").trim(), p.get("password"));
        for (String field : PROFILE_FIELDS) {
            if (p.containsKey(field)) {
                m.fields.put(field, p.get(field).trim());
            }
        }
        m.otp = String.valueOf(1000 + random.nextInt(9000));
        m.token = UUID.randomUUID().toString();
        mail(m.email, "Your email verification OTP", m.otp);
        return ok("An OTP has been sent to your email", new JSONObject().put("token", m.token));
    }

    private Member newMember(String email, String password) {
        Member m = new Member();
        m.id = String.valueOf(nextId++);
        m.email = email;
        m.password = password;
        for (String key : SETTINGS) {
            m.settings.put(key, "1");
        }
        members.put(m.id, m);
        return m;
    }

    /**
     * A verified member with an M-pin and a session (and a position, where fields give latitude and
     * longitude), as a test's own setup makes it.
     */
    public synchronized String addMember(String email, String password, String pin, Map<String, String> fields) {
        Member m = newMember(email, password);
        m.fields.putAll(fields);
        if (fields.containsKey("latitude")) {
            m.lat = Double.parseDouble(m.fields.remove("latitude"));
            m.lon = Double.parseDouble(m.fields.remove("longitude"));
        }
        m.pin = pin;
        m.verified = true;
        m.token = UUID.randomUUID().toString();
        return m.id;
    }

    /**
     * A payment as user/payment takes it.
     */
    public synchronized void pay(String userId, String planId, String amount, String paymentId) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("membership_id", planId);
        p.put("amount", amount);
        p.put("payment_id", paymentId);
        p.put("status", "success");
        payment(members.get(userId), p);
    }

    /**
     * How many messages the chat server has routed.
     */
    public synchronized int chatCount() {
        return chats.size();
    }

    /**
     * How many messages to this member are not read yet.
     */
    public synchronized int unread(String userId) {
        int count = 0;
        for (Chat c : chats) {
            count += c.to.equals(userId) && !c.read ? 1 : 0;
        }
        return count;
    }

    public synchronized JSONObject details(String userId) throws JSONException {
        return profile(members.get(userId));
    }

    public synchronized String token(String userId) {
        return members.get(userId).token;
    }

    private static String age(String dob) {
        try {
            Calendar born = Calendar.getInstance();
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dob));
            Calendar today = Calendar.getInstance();
            int years = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                years--;
            }
            return String.valueOf(years);
        } catch (Exception e) {
            return "";
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private String image(Member m) {
        return base + "/photos/" + (m.photo.isEmpty() ? "none" : m.photo);
    }

    /**
     * A member as the lists show it.
     */
    private JSONObject record(Member m) throws JSONException {
        return new JSONObject().put("user_id", m.id).put("jio_id", "PR" + m.id).put("first_name", m.get("first_name"))
                .put("last_name", m.get("last_name")).put("user_image", image(m)).put("user_image_thumb", image(m))
                .put("city", m.get("city")).put("country", m.get("country")).put("age", age(m.get("dob")))
                .put("online", chat.isOnline(m.id) ? "1" : "0").put("IsMember", m.premium ? "1" : "0");
    }

    private JSONObject settings(Member m) throws JSONException {
        JSONObject settings = new JSONObject();
        for (String key : SETTINGS) {
            settings.put(key, m.settings.get(key));
        }
        return settings;
    }

    /**
     * The whole profile: the record, every profile field, the account's state and settings.
     */
    private JSONObject profile(Member m) throws JSONException {
        JSONObject data = record(m);
        int filled = 0;
        for (String field : PROFILE_FIELDS) {
            data.put(field, m.get(field));
            filled += m.get(field).isEmpty() ? 0 : 1;
        }
        return data.put("member_id", m.id).put("email", m.email).put("user_mpin", m.pin).put("m_pin", m.pin)
                .put("is_edit_profile", m.photo.isEmpty() ? "1" : "0")
                .put("is_edit_gender", m.get("gender").isEmpty() ? "1" : "0")
                .put("profile_percentage", String.valueOf(100 * filled / PROFILE_FIELDS.length))
                .put("users_settings", settings(m));
    }

    private static Reply records(JSONArray records) throws JSONException {
        return ok(records.length() == 0 ? "No record found" : "Records", new JSONObject().put("records", records));
    }

    private Reply list(Member me, List<Member> list) throws JSONException {
        JSONArray records = new JSONArray();
        for (Member m : list) {
            records.put(record(m));
        }
        return records(records);
    }

    private boolean blocked(Member a, Member b) {
        return blocks.contains(a.id + ">" + b.id) || blocks.contains(b.id + ">" + a.id);
    }

    /**
     * Every other verified member that neither side has blocked, oldest first.
     */
    private List<Member> visible(Member me) {
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) {
            if (m != me && m.verified && !blocked(me, m)) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Members that me points at in the relation (outgoing), or that point at me.
     */
    private List<Member> related(Member me, Set<String> relation, boolean outgoing) {
        List<Member> list = new ArrayList<>();
        for (Member m : visible(me)) {
            if (relation.contains(outgoing ? me.id + ">" + m.id : m.id + ">" + me.id)) {
                list.add(m);
            }
        }
        return list;
    }

    private int likedCount(Member m) {
        int count = 0;
        for (String like : likes) {
            count += like.endsWith(">" + m.id) ? 1 : 0;
        }
        return count;
    }

    /**
     * Members not yet liked or unliked, narrowed by min_age, "max age" and gender when given.
     */
    private List<Member> encounters(Member me, Map<String, String> p) {
        List<Member> list = new ArrayList<>();
        for (Member m : visible(me)) {
            String pair = me.id + ">" + m.id;
            if (likes.contains(pair) || unlikes.contains(pair)) {
                continue;
            }
            String gender = p.get("gender"), min = p.get("min_age"), max = p.get("max_age");
            String age = age(m.get("dob"));
            if (gender != null && !gender.isEmpty() && !gender.equals(m.get("gender"))
                    || min != null && !min.isEmpty() && (age.isEmpty() || Integer.parseInt(age) < Integer.parseInt(min))
                    || max != null && !max.isEmpty() && (age.isEmpty() || Integer.parseInt(age) > Integer.parseInt(max))) {
                continue;
            }
            list.add(m);
        }
        return list;
    }

    private Reply act(Member me, String path, Map<String, String> p) throws Reply {
        Member m = other(me, p.get("user_id"));
        String pair = me.id + ">" + m.id;
        switch (path) {
            case "user/like":
                unlikes.remove(pair);
                likes.add(pair);
                return ok(likes.contains(m.id + ">" + me.id) ? "It's a match!" : "You liked " + m.get("first_name"), new JSONArray());
            case "user/unlike":
                likes.remove(pair);
                unlikes.add(pair);
                return ok("You passed on " + m.get("first_name"), new JSONArray());
            case "user/crush":
                crushes.add(pair);
                return ok("Crush sent", new JSONArray());
            case "user/favourite":
                favourites.add(pair);
                return ok("Added to favourites", new JSONArray());
            case "user/block":
                blocks.add(pair);
                return ok("Member blocked", new JSONArray());
            case "user/block/remove":
                blocks.remove(pair);
                return ok("Member unblocked", new JSONArray());
            default:
                waves.add(new String[]{me.id, m.id, require(p, "wave_text", "wave"), now()});
                return ok("Wave sent", new JSONArray());
        }
    }

    /**
     * Stores the caller's position, then lists others with a position, nearest first: all of them
     * for near_by, those from min_dist to max_dist km for search.
     */
    private Reply nearby(Member me, Map<String, String> p) throws Reply, JSONException {
        try {
            me.lat = Double.parseDouble(p.get("latitude"));
            me.lon = Double.parseDouble(p.get("longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            throw fail("Your location is not known");
        }
        double min = p.containsKey("min_dist") ? Double.parseDouble(p.get("min_dist")) : 0;
        double max = p.containsKey("max_dist") ? Double.parseDouble(p.get("max_dist")) : Double.MAX_VALUE;
        final Map<Member, Double> distance = new HashMap<>();
        for (Member m : visible(me)) {
            double d = km(me.lat, me.lon, m.lat, m.lon);
            if (!Double.isNaN(d) && d >= min && d <= max) {
                distance.put(m, d);
            }
        }
        List<Member> list = new ArrayList<>(distance.keySet());
        Collections.sort(list, new Comparator<Member>() {
            @Override
            public int compare(Member a, Member b) {
                return Double.compare(distance.get(a), distance.get(b));
            }
        });
        return list(me, list);
    }

    /**
     * Great-circle distance in km; NaN when either position is unknown.
     */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The free 7-day trial once a member; a paid plan needs the gateway's payment id and the
     * plan's amount. Either makes the member premium and is recorded.
     */
    private Reply payment(Member me, Map<String, String> p) throws Reply, JSONException {
        String[] plan = null;
        for (String[] candidate : PLANS) {
            plan = candidate[0].equals(p.get("membership_id")) ? candidate : plan;
        }
        if (plan == null || plan[1].equals("Free")) {
            throw fail("Unknown plan");
        }
        String paymentId = require(p, "payment_id", "payment id");
        if (plan[1].equals("7 Days")) {
            if (me.trialUsed) {
                throw fail("You have already used your free trial");
            }
            me.trialUsed = true;
        } else if (!"success".equals(p.get("status")) || !(plan[3].startsWith(p.get("amount") + ".") || plan[5].startsWith(p.get("amount") + "."))) {
            throw fail("Payment not accepted");
        }
        me.premium = true;
        me.transactions.add(0, new JSONObject().put("created_date", now()).put("amount", p.get("amount"))
                .put("status", "success").put("payment_request_id", paymentId).put("plan", plan[1]));
        return ok("Your profile is upgraded", new JSONArray());
    }

    /**
     * One row a partner, newest conversation first: the last message and the unread count.
     */
    private Reply chatList(Member me) throws JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat c = chats.get(i);
            String partner = c.from.equals(me.id) ? c.to : c.to.equals(me.id) ? c.from : null;
            Member m = partner == null ? null : members.get(partner);
            if (m == null) {
                continue;
            }
            if (!rows.containsKey(partner)) {
                rows.put(partner, new JSONObject().put("user_id", m.id).put("first_name", m.get("first_name"))
                        .put("message", c.message).put("created_at", c.createdAt).put("online", chat.isOnline(m.id) ? "1" : "0")
                        .put("user_image", image(m)).put("message_count", 0));
            }
            if (c.to.equals(me.id) && !c.read) {
                JSONObject row = rows.get(partner);
                row.put("message_count", row.getInt("message_count") + 1);
            }
        }
        return records(new JSONArray(rows.values()));
    }
}
