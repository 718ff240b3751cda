// Stand-in for an IServ school server (see Stubs): the web login with its CSRF-protected form,
// the start page, the notifications API and the messenger, whose Matrix client API answers /sync.
// Its data file (stubs/iserv.json) holds the users with their notifications and the chat rooms.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IServStub {

    private final Path data;
    private final Set<String> csrf = ConcurrentHashMap.newKeySet();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();  // cookie -> user
    private final Map<String, String> tokens = new ConcurrentHashMap<>();    // Matrix token -> user

    private IServStub(Path data) {
        this.data = data;
    }

    /** Serves the given data file on localhost; returns the port. */
    public static int start(Path data, int port) throws Exception {
        return Stubs.serve(port, "/", new IServStub(data)::handle);
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        JSONObject db = Stubs.read(data);
        if (path.startsWith("/_matrix/client/v3/sync")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (user == null) {
                Stubs.send(ex, 401, "application/json", "{\"errcode\":\"M_UNKNOWN_TOKEN\",\"error\":\"Unknown token\"}");
            } else {
                Stubs.send(ex, 200, "application/json", sync(db, matrixId(db, user)).toString());
            }
            return;
        }
        if (path.equals("/iserv/auth/login")) {
            if (method.equals("POST")) login(ex, db);
            else loginPage(ex, "");
            return;
        }
        if (path.equals("/iserv/auth/twofactor")) {
            Stubs.send(ex, 200, "text/html", "<html><body><form name=\"two_factor_login_form\" method=\"post\">"
                    + "<input type=\"text\" name=\"_auth_code\"></form></body></html>");
            return;
        }
        String session = Stubs.cookie(ex, "IServSession");
        String user = session == null ? null : sessions.get(session);
        if (user == null) {
            Stubs.redirect(ex, "/iserv/auth/login");
            return;
        }
        JSONObject account = db.getJSONObject("users").getJSONObject(user);
        switch (path) {
            case "/iserv/":
                Stubs.send(ex, 200, "text/html", "<html><body><h1>Welcome, "
                        + account.optString("name", user) + "</h1></body></html>");
                break;
            case "/iserv/user/api/notifications":
                Stubs.send(ex, 200, "application/json", new JSONObject().put("data", new JSONObject()
                        .put("notifications", account.optJSONArray("notifications") == null
                                ? new JSONArray() : account.getJSONArray("notifications"))).toString());
                break;
            case "/iserv/messenger/":
                Stubs.send(ex, 200, "text/html", "<html><body><div id=\"messenger\"></div></body></html>");
                break;
            case "/iserv/messenger/authenticate": {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                Stubs.send(ex, 200, "application/json", new JSONObject().put("access_token", token)
                        .put("user_id", matrixId(db, user)).toString());
                break;
            }
            default:
                Stubs.send(ex, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    private void loginPage(HttpExchange ex, String error) throws IOException {
        String token = UUID.randomUUID().toString();
        csrf.add(token);
        Stubs.send(ex, 200, "text/html", "<html><body>"
                + (error.isEmpty() ? "" : "<div class=\"alert alert-danger\">" + error + "</div>")
                + "<form action=\"/iserv/auth/login\" method=\"post\">"
                + "<input type=\"hidden\" name=\"_csrf_token\" value=\"" + token + "\">"
                + "<input type=\"text\" name=\"_username\"><input type=\"password\" name=\"_password\">"
                + "<input type=\"checkbox\" name=\"_remember_me\" value=\"on\">"
                + "<button type=\"submit\">Log in</button></form></body></html>");
    }

    private void login(HttpExchange ex, JSONObject db) throws Exception {
        Map<String, String> f = Stubs.form(Stubs.body(ex));
        if (f.get("_csrf_token") == null || !csrf.remove(f.get("_csrf_token"))) {
            loginPage(ex, "The CSRF token is invalid. Please try to resubmit the form.");
            return;
        }
        String user = f.getOrDefault("_username", "");
        JSONObject account = db.getJSONObject("users").optJSONObject(user);
        if (account == null || !account.optString("password").equals(f.get("_password"))) {
            loginPage(ex, "Invalid credentials.");
            return;
        }
        if (account.optBoolean("twofactor")) {
            Stubs.redirect(ex, "/iserv/auth/twofactor");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", "IServSession=" + session + "; path=/; secure; httponly");
        Stubs.redirect(ex, "/iserv/");
    }

    private static String matrixId(JSONObject db, String user) {
        return "@" + user + ":" + db.optString("matrixServer", "localhost");
    }

    /** A Matrix sync answer: each joined room's last message, its name, members and unread count. */
    private static JSONObject sync(JSONObject db, String me) throws Exception {
        // Every sync answer here holds the full room state and only the last message of each
        // joined room, and a since token is ignored. A Matrix homeserver instead answers an
        // incremental sync with only the events after that token, and its timeline can carry
        // several messages.
        JSONObject join = new JSONObject();
        JSONObject rooms = db.optJSONObject("rooms") == null ? new JSONObject() : db.getJSONObject("rooms");
        for (Iterator<String> it = rooms.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject room = rooms.getJSONObject(id);
            JSONObject members = room.getJSONObject("members");
            if (!members.has(me)) continue;
            JSONArray state = new JSONArray();
            if (room.has("name")) state.put(new JSONObject().put("type", "m.room.name").put("state_key", "")
                    .put("content", new JSONObject().put("name", room.getString("name"))));
            for (Iterator<String> m = members.keys(); m.hasNext(); ) {
                String member = m.next();
                state.put(new JSONObject().put("type", "m.room.member").put("state_key", member)
                        .put("content", new JSONObject().put("membership", "join")
                                .put("displayname", members.getString(member))));
            }
            JSONArray timeline = new JSONArray();
            JSONArray messages = room.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                JSONObject last = messages.getJSONObject(messages.length() - 1);
                timeline.put(new JSONObject().put("type", "m.room.message").put("sender", last.getString("sender"))
                        .put("origin_server_ts", last.getLong("ts")).put("event_id", "$" + id + last.getLong("ts"))
                        .put("content", new JSONObject().put("msgtype", "m.text").put("body", last.getString("body"))));
            }
            JSONObject unread = room.optJSONObject("unread");
            join.put(id, new JSONObject().put("timeline", new JSONObject().put("events", timeline))
                    .put("state", new JSONObject().put("events", state))
                    .put("unread_notifications", new JSONObject()
                            .put("notification_count", unread == null ? 0 : unread.optInt(me, 0))));
        }
        return new JSONObject().put("next_batch", "s" + System.currentTimeMillis())
                .put("rooms", new JSONObject().put("join", join));
    }
}
