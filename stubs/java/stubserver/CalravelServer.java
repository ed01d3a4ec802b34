// Stand-in for the app's REST backend, which can't be had: a small working server on this machine
// (loopback) that keeps its state in memory and seeds songs and radios from catalogue.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CalravelServer implements HttpHandler {
    public static final int PORT = 8089;
    private static final long TOKEN_FACTOR = 123456789L;
    private static final int PAGE_SIZE = 10;
    private static final int SOURCE_RADIO = 6;
    private static final int SOURCE_SONG = 1;
    // The error_* integers of the app's resources.
    static final int ERROR_UNKNOWN = 1, ERROR_EMAIL_NOT_VALID = 2, ERROR_EMAIL_TAKEN = 3,
            ERROR_USERNAME_NOT_VALID = 4, ERROR_USERNAME_TAKEN = 5, ERROR_PASSWORD = 6, ERROR_FAIL_LOGIN = 8;

    static class User {
        int id;
        int alarmId;
        String mail, name, password, facebookId, description = "", gcm;
        byte[] picture;
        int radioId, hour, minutes;
        boolean alarmActive;
        long acquisitionDate = System.currentTimeMillis();
        List<User> subscriptions = new ArrayList<>();
        List<String> posts = new ArrayList<>();
    }

    static class Message {
        int id;
        User author, target;
        JSONObject song;
        byte[] record;
        long loadDate = System.currentTimeMillis() / 1000;
        boolean read, liked;
    }

    private final HttpServer mServer;
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<Integer, Message> mMessages = new LinkedHashMap<>();
    private final Map<String, User> mFacebookTokens = new HashMap<>();
    private final Map<String, User> mSessions = new HashMap<>();
    private final List<JSONObject> mSongs = new ArrayList<>();
    private final List<JSONObject> mRadios = new ArrayList<>();
    private final List<String> mRequestLog = new ArrayList<>();

    public CalravelServer(int port) throws IOException, JSONException {
        InputStream data = CalravelServer.class.getResourceAsStream("catalogue.json");
        JSONObject catalogue = new JSONObject(new Scanner(data, "UTF-8").useDelimiter("\\A").next());
        JSONArray songs = catalogue.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.getJSONObject(i);
            mSongs.add(new JSONObject().put("id", s.getInt("id")).put("Name", s.getString("name"))
                    .put("ArtistName", s.getString("artist")).put("Source", SOURCE_SONG));
        }
        JSONArray radios = catalogue.getJSONArray("radios");
        for (int i = 0; i < radios.length(); i++) {
            JSONObject r = radios.getJSONObject(i);
            mRadios.add(new JSONObject().put("id", r.getInt("id")).put("RadioID", r.getInt("id"))
                    .put("Name", r.getString("name")).put("Source", SOURCE_RADIO));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "calravel-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The paths requested so far, as they came (the debug server's under /debug). */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(mRequestLog);
    }

    public static void main(String[] args) throws Exception {
        new CalravelServer(PORT);
        System.out.println("Calravel server on http://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    /** A reply: its status and its body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, int errCode) {
            try {
                return json(status, new JSONObject().put("errCode", errCode));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The parsed request: its path, its parameters and its uploaded files. */
    class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final String base;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String p = exchange.getRequestURI().getRawPath();
            // The debug server (calravel_server_tib) is this one under /debug.
            p = p.startsWith("/debug/") ? p.substring("/debug".length()) : p;
            path = URLDecoder.decode(p, "UTF-8");
            base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            parseForm(exchange.getRequestURI().getRawQuery(), "UTF-8");
            byte[] body = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                // A form is decoded with the charset its request declares.
                Matcher charset = Pattern.compile("charset=\"?([^;\"\\s]+)").matcher(type);
                parseForm(new String(body, StandardCharsets.UTF_8), charset.find() ? charset.group(1) : "UTF-8");
            }
        }

        private void parseForm(String form, String charset) throws IOException {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                if (headers.contains("filename=")) {
                    files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        int intParam(String name) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The caller: by calravelToken, else by a Facebook token seen with it, else by session cookie. */
        User user() {
            User user = null;
            String token = params.get("calravelToken");
            if (token != null && token.matches("\\d+") && Long.parseLong(token) % TOKEN_FACTOR == 0) {
                user = mUsers.get((int) (Long.parseLong(token) / TOKEN_FACTOR));
            }
            String facebookToken = params.get("facebookToken");
            if (facebookToken != null && !facebookToken.isEmpty()) {
                if (user != null) {
                    mFacebookTokens.put(facebookToken, user);
                } else {
                    user = mFacebookTokens.get(facebookToken);
                }
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (user == null && cookie != null) {
                Matcher session = Pattern.compile("CALRAVEL_SESSION=(\\w+)").matcher(cookie);
                user = session.find() ? mSessions.get(session.group(1)) : null;
            }
            return user;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                mRequestLog.add(exchange.getRequestURI().getPath());
                reply = route(new Request(exchange));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, ERROR_UNKNOWN);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("/media/")) return media(r, p.substring("/media/".length()));
        if (p.startsWith("/mixpanel/")) return new Reply(200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
        if (p.equals("/service/ping")) return Reply.json(200, new JSONObject().put("ok", "ok"));
        if (p.equals("/service/version/index.php/getversion")) {
            return Reply.json(200, new JSONObject().put("build", Integer.getInteger("calravel.server.build", 1)));
        }
        if (p.equals("/service/user/index.php/user/create")) return createAccount(r);
        if (p.equals("/service/user/index.php/user/login")) return logIn(r);
        if (p.equals("/service/user/index.php/user/login/facebook")) return logInFacebook(r);
        if (p.startsWith("/service/music/index.php/")) return music(r, p.substring("/service/music/index.php".length()));

        User me = r.user();
        if (me == null) return Reply.error(401, ERROR_UNKNOWN);
        Matcher m;
        switch (p) {
            case "/service/user/index.php/user/me/info":
                return Reply.json(200, new JSONObject().put("UserID", me.id).put("UserName", me.name).put("Mail", me.mail)
                        .put("FacebookID", me.facebookId).put("AcquisitionDate", me.acquisitionDate)
                        .put("ActivationDate", JSONObject.NULL).put("Picture", pictureUrl(r, me)));
            case "/service/user/index.php/me/calravelFriends":
                return friends(r, me, true);
            case "/service/user/index.php/subscriptions/suggest":
                return friends(r, me, false);
            case "/service/user/index.php/me/setRadio":
                me.radioId = r.intParam("radioID");
                return ok();
            case "/service/user/index.php/me/setgcm":
                me.gcm = r.params.get("gcm");
                return ok();
            case "/service/user/index.php/me/setDescription":
                me.description = r.params.get("description");
                return ok();
            case "/service/alarm/index.php/me/setalarm":
                me.hour = r.intParam("hour");
                me.minutes = r.intParam("minutes");
                me.alarmActive = Boolean.parseBoolean(r.params.get("active"));
                return ok();
            case "/service/user/index.php/users/me/post":
                me.posts.add(r.params.get("message"));
                return Reply.json(200, new JSONObject().put("success", 1).put("id", me.posts.size()));
            case "/service/user/index.php/users/me/picture":
                return Reply.json(200, new JSONObject().put("Picture", pictureUrl(r, me)));
            case "/service/alarm/index.php/me/playlist":
                return playlist(r, me);
            case "/service/alarm/index.php/history":
                return history(r, me);
            default:
                break;
        }
        if ((m = Pattern.compile("/service/user/index.php/subscriptions/(add|remove)/(\\d+)").matcher(p)).matches()) {
            User other = mUsers.get(Integer.parseInt(m.group(2)));
            if (other == null || other == me) return Reply.error(404, ERROR_UNKNOWN);
            me.subscriptions.remove(other);
            if (m.group(1).equals("add")) me.subscriptions.add(other);
            return ok();
        }
        if ((m = Pattern.compile("/service/user/index.php/users/(\\d+)/picture/upload").matcher(p)).matches()) {
            if (!r.files.containsKey("Picture")) return Reply.error(400, ERROR_UNKNOWN);
            me.picture = r.files.get("Picture");
            return Reply.json(200, new JSONObject().put("Picture", pictureUrl(r, me)));
        }
        if ((m = Pattern.compile("/service/alarm/index.php/alarms/(\\d+)/messages").matcher(p)).matches()) {
            return sendMessage(r, me);
        }
        if ((m = Pattern.compile("/service/alarm/index.php/messages/(\\d+)/(read|like|dislike|validate)").matcher(p)).matches()) {
            Message message = mMessages.get(Integer.parseInt(m.group(1)));
            if (message == null) return Reply.error(404, ERROR_UNKNOWN);
            if (m.group(2).equals("validate")) {
                List<Integer> alarms = new ArrayList<>();
                for (int i = 0; r.params.containsKey("alarmID_" + i); i++) alarms.add(r.intParam("alarmID_" + i));
                return forward(me, message, alarms);
            }
            if (message.target != me) return Reply.error(403, ERROR_UNKNOWN);
            if (m.group(2).equals("read")) message.read = r.intParam("success") == 1;
            else message.liked = m.group(2).equals("like");
            return ok();
        }
        if ((m = Pattern.compile("/service/alarm/index.php/alarms/(\\d+)/messages/(\\d+)/validate").matcher(p)).matches()) {
            Message message = mMessages.get(Integer.parseInt(m.group(2)));
            if (message == null) return Reply.error(404, ERROR_UNKNOWN);
            List<Integer> alarms = new ArrayList<>();
            alarms.add(Integer.parseInt(m.group(1)));
            return forward(me, message, alarms);
        }
        return Reply.error(404, ERROR_UNKNOWN);
    }

    private Reply ok() throws JSONException {
        return Reply.json(200, new JSONObject().put("success", 1));
    }

    private Reply connected(User user) throws JSONException {
        return Reply.json(200, new JSONObject().put("errCode", 0).put("UID", user.id).put("AlarmID", user.alarmId));
    }

    private User newUser(String mail, String name, String password) {
        User user = new User();
        user.id = mUsers.size() + 1;
        user.alarmId = 1000 + user.id;
        user.mail = mail;
        user.name = name;
        user.password = password;
        mUsers.put(user.id, user);
        return user;
    }

    private Reply createAccount(Request r) throws JSONException {
        String mail = String.valueOf(r.params.get("email"));
        String name = String.valueOf(r.params.get("login"));
        String password = String.valueOf(r.params.get("passwd"));
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(400, ERROR_EMAIL_NOT_VALID);
        if (name.length() < 5) return Reply.error(400, ERROR_USERNAME_NOT_VALID);
        if (password.length() < 5) return Reply.error(400, ERROR_PASSWORD);
        for (User user : mUsers.values()) {
            if (mail.equalsIgnoreCase(user.mail)) return Reply.error(409, ERROR_EMAIL_TAKEN);
            if (name.equalsIgnoreCase(user.name)) return Reply.error(409, ERROR_USERNAME_TAKEN);
        }
        return connected(newUser(mail, name, password));
    }

    private Reply logIn(Request r) throws JSONException {
        String login = String.valueOf(r.params.get("user"));
        for (User user : mUsers.values()) {
            if ((login.equalsIgnoreCase(user.mail) || login.equalsIgnoreCase(user.name)) && user.password != null
                    && user.password.equals(r.params.get("passwd"))) {
                return connected(user);
            }
        }
        return Reply.error(401, ERROR_FAIL_LOGIN);
    }

    private Reply logInFacebook(Request r) throws JSONException {
        String facebookId = r.params.get("facebookID");
        if (facebookId == null) return Reply.error(400, ERROR_UNKNOWN);
        User found = null;
        for (User user : mUsers.values()) {
            if (facebookId.equals(user.facebookId)) found = user;
        }
        if (found == null) {
            found = newUser(null, r.params.get("facebookName"), null);
            found.facebookId = facebookId;
        }
        String session = Long.toHexString(Double.doubleToLongBits(Math.random()));
        mSessions.put(session, found);
        r.exchange.getResponseHeaders().add("Set-Cookie", "CALRAVEL_SESSION=" + session + "; Path=/");
        return connected(found);
    }

    private String pictureUrl(Request r, User user) {
        return r.base + "/media/pictures/" + user.id + ".png";
    }

    private JSONObject friend(Request r, User me, User other) throws JSONException {
        return new JSONObject().put("UserID", other.id).put("UserName", other.name).put("Picture", pictureUrl(r, other))
                .put("AlarmID", other.alarmId).put("Description", other.description)
                .put("Subscribing", me.subscriptions.contains(other) ? 1 : 0)
                .put("IsFollowing", other.subscriptions.contains(me) ? 1 : 0);
    }

    /** My friends (I subscribe to them or they follow me), or else the people I don't subscribe to. */
    private Reply friends(Request r, User me, boolean friends) throws JSONException {
        JSONArray list = new JSONArray();
        for (User other : mUsers.values()) {
            boolean isFriend = me.subscriptions.contains(other) || other.subscriptions.contains(me);
            boolean suggested = other != me && !me.subscriptions.contains(other);
            if (friends ? isFriend : suggested) list.put(friend(r, me, other));
        }
        return Reply.json(200, list);
    }

    private JSONObject song(Request r, int source, int id) throws JSONException {
        for (JSONObject song : source == SOURCE_RADIO ? mRadios : mSongs) {
            if (song.getInt("id") == id) {
                String kind = source == SOURCE_RADIO ? "radios" : "songs";
                return new JSONObject(song.toString()).put("Cover", r.base + "/media/covers/" + kind + id + ".png")
                        .put("AuthorPicture", r.base + "/media/covers/" + kind + id + ".png")
                        .put("StreamURL", r.base + "/media/" + kind + "/" + id + ".wav");
            }
        }
        return null;
    }

    private Reply music(Request r, String p) throws JSONException {
        JSONArray list = new JSONArray();
        Matcher m;
        if (p.equals("/radios")) {
            for (JSONObject radio : mRadios) list.put(song(r, SOURCE_RADIO, radio.getInt("id")));
            return Reply.json(200, list);
        }
        if (p.equals("/search/suggestions")) {
            for (JSONObject song : mSongs) list.put(song(r, SOURCE_SONG, song.getInt("id")));
            return Reply.json(200, list);
        }
        if ((m = Pattern.compile("/search/(.*)").matcher(p)).matches()) {
            String query = m.group(1).toLowerCase();
            for (JSONObject song : mSongs) {
                if ((song.getString("Name") + "\n" + song.getString("ArtistName")).toLowerCase().contains(query)) {
                    list.put(song(r, SOURCE_SONG, song.getInt("id")));
                }
            }
            return Reply.json(200, list);
        }
        if ((m = Pattern.compile("/songs/(\\d+)/(\\d+)/stream").matcher(p)).matches()) {
            JSONObject song = song(r, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            return song != null ? Reply.json(200, song) : Reply.error(404, ERROR_UNKNOWN);
        }
        return Reply.error(404, ERROR_UNKNOWN);
    }

    private Message newMessage(User author, User target, JSONObject song, byte[] record) {
        Message message = new Message();
        message.id = mMessages.size() + 1;
        message.author = author;
        message.target = target;
        message.song = song;
        message.record = record;
        mMessages.put(message.id, message);
        return message;
    }

    private User userOfAlarm(int alarmId) {
        for (User user : mUsers.values()) {
            if (user.alarmId == alarmId) return user;
        }
        return null;
    }

    /** One message for each target alarm: my followers with sendToAll, else the listed alarms; and mine with sendToMe. */
    private Reply sendMessage(Request r, User me) throws JSONException {
        JSONObject song = song(r, r.intParam("sourceID"), r.intParam("songID"));
        if (song == null) return Reply.error(404, ERROR_UNKNOWN);
        List<User> targets = new ArrayList<>();
        if ("1".equals(r.params.get("sendToAll"))) {
            for (User user : mUsers.values()) {
                if (user.subscriptions.contains(me)) targets.add(user);
            }
        } else {
            JSONArray alarms = new JSONArray(String.valueOf(r.params.get("alarms")));
            for (int i = 0; i < alarms.length(); i++) {
                User target = userOfAlarm(alarms.getInt(i));
                if (target == null) return Reply.error(404, ERROR_UNKNOWN);
                targets.add(target);
            }
        }
        if ("1".equals(r.params.get("sendToMe")) && !targets.contains(me)) targets.add(me);
        for (User target : targets) newMessage(me, target, song, r.files.get("Record"));
        return Reply.json(200, new JSONObject().put("success", 1).put("count", targets.size()));
    }

    private Reply forward(User me, Message message, List<Integer> alarms) throws JSONException {
        for (int alarm : alarms) {
            User target = userOfAlarm(alarm);
            if (target == null) return Reply.error(404, ERROR_UNKNOWN);
            newMessage(me, target, message.song, message.record);
        }
        return ok();
    }

    private JSONObject messageSong(Request r, Message message) throws JSONException {
        return new JSONObject(message.song.toString()).put("MessageID", message.id).put("AuthorName", message.author.name)
                .put("AuthorPicture", pictureUrl(r, message.author));
    }

    private JSONObject record(Request r, Message message) throws JSONException {
        return new JSONObject().put("MessageID", message.id).put("AuthorName", message.author.name)
                .put("AuthorPicture", pictureUrl(r, message.author)).put("Name", message.author.name)
                .put("StreamURL", r.base + "/media/records/" + message.id + ".3gp");
    }

    /** My unread messages in the order they came, a record before its song, then my default radio. */
    private Reply playlist(Request r, User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Message message : mMessages.values()) {
            if (message.target == me && !message.read) {
                if (message.record != null) list.put(record(r, message));
                list.put(messageSong(r, message));
            }
        }
        int radioId = r.intParam("defaultRadio") != 0 ? r.intParam("defaultRadio") : me.radioId;
        JSONObject radio = song(r, SOURCE_RADIO, radioId != 0 ? radioId : mRadios.get(0).getInt("id"));
        if (radio != null) list.put(radio);
        return Reply.json(200, list);
    }

    /** The messages I received, newest first, a page at a time. */
    private Reply history(Request r, User me) throws JSONException {
        List<Message> received = new ArrayList<>();
        for (Message message : mMessages.values()) {
            if (message.target == me) received.add(0, message);
        }
        JSONArray list = new JSONArray();
        int from = r.intParam("page") * PAGE_SIZE;
        for (int i = from; i < Math.min(from + PAGE_SIZE, received.size()); i++) {
            Message message = received.get(i);
            list.put(new JSONObject().put("id", message.id).put("AuthorPicture", pictureUrl(r, message.author))
                    .put("LoadDate", message.loadDate).put("IsLiked", message.liked ? 1 : 0)
                    .put("Song", messageSong(r, message))
                    .put("Record", message.record != null ? record(r, message) : JSONObject.NULL));
        }
        return Reply.json(200, list);
    }

    /** The files it hands out: uploaded records and pictures, and placeholder sounds and images. */
    private Reply media(Request r, String p) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("records/(\\d+)\\.3gp").matcher(p)).matches()) {
            Message message = mMessages.get(Integer.parseInt(m.group(1)));
            return message != null && message.record != null ? new Reply(200, "audio/3gpp", message.record) : Reply.error(404, ERROR_UNKNOWN);
        }
        if ((m = Pattern.compile("pictures/(\\d+)\\.png").matcher(p)).matches()) {
            User user = mUsers.get(Integer.parseInt(m.group(1)));
            if (user == null) return Reply.error(404, ERROR_UNKNOWN);
            return user.picture != null ? new Reply(200, "image/png", user.picture) : new Reply(200, "image/png", image(user.id));
        }
        if ((m = Pattern.compile("covers/(songs|radios)(\\d+)\\.png").matcher(p)).matches()) {
            return new Reply(200, "image/png", image(Integer.parseInt(m.group(2)) * (m.group(1).equals("radios") ? 7 : 3)));
        }
        if (p.matches("(songs|radios)/\\d+\\.wav")) return new Reply(200, "audio/wav", silence());
        return Reply.error(404, ERROR_UNKNOWN);
    }

    /** A plain square whose hue tells its owner apart. */
    private static byte[] image(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed * 0.137f) % 1f, 0.6f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One second of silence, 8 kHz 8-bit mono WAV. */
    private static byte[] silence() {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = ("RIFF----WAVEfmt ").getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        int[] format = {16, 0, 0, 0, 1, 0, 1, 0};
        for (int b : format) out.write(b);
        writeInt(out, rate);
        writeInt(out, rate);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.write('d');
        out.write('a');
        out.write('t');
        out.write('a');
        writeInt(out, rate);
        for (int i = 0; i < rate; i++) out.write(128);
        byte[] wav = out.toByteArray();
        int size = wav.length - 8;
        for (int i = 0; i < 4; i++) wav[4 + i] = (byte) (size >> (8 * i));
        return wav;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >> (8 * i));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
