/*
 * Runs as a WorkManager job that logs into IServ with the host, user and password stored in
 * Scheduler.prefs, then polls the notification API and, unless disabled, the Matrix sync of the
 * IServ messenger, posting notifications through Notifs. doWork copies the cookies from an
 * IServSession login into this worker's own cookie map, which request, get and checkChats share
 * for the rest of the run. What has been seen is kept between runs in the same preferences: a list
 * of notification ids with a primed flag, and a message-timestamp watermark for chats. Login and
 * check failures decide between Result.retry and Result.success.
 */
package app.sydanor.timetable;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background IServ check. Watches:
 *
 *  - notifications: new, unread items -> a notification each
 *  - chats: the IServ messenger's Matrix sync (rooms.join unread counters)
 *    -> one notification per room with a new message
 *
 * The first run only marks items as known (no spam for the backlog).
 */
public class IServWorker extends Worker {

    public IServWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    /**
     * Set in doWork before any request; get, the authenticate call and the default homeserver all
     * build on it.
     */
    private String base;
    /**
     * Cookie jar for this run, seeded from the login session and updated by every request.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences p = Scheduler.prefs(ctx);
        // A disabled check reports success so the job is not retried.
        if (!p.getBoolean("is_enabled", false)) return Result.success();
        String host = p.getString("is_host", null);
        String user = p.getString("is_user", null);
        String pass = p.getString("is_pass", null);
        // when incomplete, doesn't retry
        if (host == null || user == null || pass == null) return Result.success();
        // The stored host carries no scheme; https is always prepended.
        base = "https://" + host;
        try {
            IServSession session = new IServSession(base);
            IServSession.Login res = session.login(user, pass);
            // Only a network failure is retried; rejected credentials, two-factor, a missing form
            // or a broken session end the run as success.
            if (!res.ok) return "network".equals(res.code) ? Result.retry() : Result.success();
            // take over the session's cookies
            cookies.putAll(session.cookies);

            // Notifications run first; an exception there skips the chat check, and the catch
            // below asks for a retry.
            checkNotifications(ctx, p);
            if (p.getBoolean("is_chats", true)) checkChats(ctx, p);
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }

    // ---- http (worker-local clone of IServSession's transport) ----

    static final class Res {
        /**
         * Final status, body decoded as UTF-8, and the URL reached after redirects.
         */
        int code;
        String body;
        String url;
    }

    /**
     * Unlike the session's transport, every redirect (307/308 included) becomes a body-less GET,
     * and cookies are never removed. Cookies and extra headers are sent again on each hop with the
     * first hop's scheme and host, and on no other.
     */
    private Res request(String url, String method, String formBody, Map<String, String> extra) throws Exception {
        int redirects = 0;
        URL origin = new URL(url);
        while (true) {
            URL at = new URL(url);
            boolean own = IServSession.sameOrigin(at, origin);
            HttpURLConnection c = (HttpURLConnection) at.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", "Sydanor");
            // Same Cookie header format as the session: name=value pairs joined by "; ".
            if (own && !cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookies.entrySet())
                    sb.append(e.getKey()).append('=').append(e.getValue()).append("; ");
                c.setRequestProperty("Cookie", sb.toString());
            }
            if (own && extra != null)
                for (Map.Entry<String, String> e : extra.entrySet())
                    c.setRequestProperty(e.getKey(), e.getValue());
            if (formBody != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String sc : h.getValue()) {
                    String nv = sc.split(";", 2)[0];
                    int eq = nv.indexOf('=');
                    // Only the part before the first ';' counts, and a cookie set again keeps the
                    // later value.
                    if (eq > 0) cookies.put(nv.substring(0, eq).trim(), nv.substring(eq + 1).trim());
                }
            }
            String loc = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && loc != null) {
                url = new URL(new URL(url), loc).toString();
                formBody = null;
                method = "GET";
                c.disconnect();
                // Incremented before the check, so the tenth redirect response throws and at most
                // nine are followed.
                if (++redirects >= 10) throw new Exception("Too many redirects");
                continue;
            }
            Res res = new Res();
            res.code = code;
            res.url = url;
            // The error stream for 400 and above can be null, leaving the body empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[16384];
                int r;
                while ((r = is.read(buf)) > 0) {
                    bo.write(buf, 0, r);
                    // The cap is checked after each chunk, so one extra 16384-byte buffer can pass
                    // it.
                    if (bo.size() > 8_000_000) break;
                }
                is.close();
            }
            res.body = bo.toString("UTF-8");
            c.disconnect();
            return res;
        }
    }

    private Res get(String path) throws Exception {
        Map<String, String> h = new HashMap<>();
        // Asks for JSON first; X-Requested-With marks the call as an XMLHttpRequest-style request.
        h.put("Accept", "application/json, text/html");
        h.put("X-Requested-With", "XMLHttpRequest");
        return request(path.startsWith("http") ? path : base + path, "GET", null, h);
    }

    /**
     * Stricter than IServSession.metaRefresh. http-equiv must come before content, and the value
     * must be quoted. Only &amp; is unescaped.
     */
    private static String metaRefresh(String html) {
        Matcher m = Pattern.compile(
                "http-equiv=[\"']?refresh[\"']?[^>]*content=[\"'][^\"']*url=([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }

    /** Digs the array out of differently-shaped JSON envelopes. */
    private static JSONArray findArray(JSONObject root, String... paths) {
        // Paths are tried in the given order and the first that ends on a JSONArray wins; a step
        // through anything but an object ends that path with null.
        for (String path : paths) {
            Object node = root;
            for (String key : path.split("\\.")) {
                if (!(node instanceof JSONObject)) { node = null; break; }
                node = ((JSONObject) node).opt(key);
            }
            // For {"data":[...]} the path "data.notifications" reaches the array at "data", cannot
            // step further and yields null, so the later path "data" returns it; with no match the
            // result is an empty array and callers loop zero times.
            if (node instanceof JSONArray) return (JSONArray) node;
        }
        return new JSONArray();
    }

    // ---- notifications ----

    private void checkNotifications(Context ctx, SharedPreferences p) throws Exception {
        Res r = get("/iserv/user/api/notifications");
        // Any status other than 200 leaves the stored seen list and primed flag unchanged.
        if (r.code != 200) return;
        String trimmed = r.body.trim();
        // A top-level array is used directly; an object is searched with findArray.
        JSONArray items = trimmed.startsWith("[")
                ? new JSONArray(trimmed)
                : findArray(new JSONObject(trimmed), "data.notifications", "notifications", "data", "items");

        // Ids recorded by the previous completed run, stored as a JSON array string.
        JSONArray seen = new JSONArray(p.getString("is_seen", "[]"));
        Set<String> seenSet = new HashSet<>();
        for (int i = 0; i < seen.length(); i++) seenSet.add(seen.optString(i));
        // False until one run completes; that first run records ids without notifying.
        boolean primed = p.getBoolean("is_init", false);

        // Rebuilt from the current list and stored in place of the old one, so an id missing from
        // this list is forgotten and counts as new if it returns.
        JSONArray nowSeen = new JSONArray();
        int shown = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String id = it.optString("id");
            // Each id is recorded whether shown or not, so items past the per-run cap of five are
            // not notified on later runs.
            nowSeen.put(id);
            // Either flag marks an item as read; missing flags count as unread.
            boolean read = it.optBoolean("read", false) || it.optBoolean("isRead", false);
            // only unread, not yet seen items, at most 5 per run
            if (primed && !read && !seenSet.contains(id) && shown < 5) {
                String title = it.optString("title", "IServ");
                // Falls back from message to content to description; an empty result is shown as
                // "IServ".
                String msg = it.optString("message",
                        it.optString("content", it.optString("description", "")));
                // Ids fall in 5000–5999: a hash of -1234 gives remainder -234, abs 234, id 5234;
                // the same item id always maps to the same id.
                Notifs.show(ctx, 5000 + Math.abs(id.hashCode() % 1000),
                        Notifs.CH_ISERV, title, msg.isEmpty() ? "IServ" : msg);
                shown++;
            }
        }
        // is_init is set after every completed pass, so the next run is primed.
        p.edit().putString("is_seen", nowSeen.toString()).putBoolean("is_init", true).apply();
    }

    // ---- chats via the IServ messenger (Matrix) ----

    private void checkChats(Context ctx, SharedPreferences p) throws Exception {
        // When a token is stored, mx_user defaults to an empty string and mx_hs to base.
        String token = p.getString("mx_token", null);
        String self = p.getString("mx_user", "");
        String hs = p.getString("mx_hs", base);
        if (token == null) {
            // open the messenger page, then fetch a Matrix token
            get("/iserv/messenger/");
            Map<String, String> h = new HashMap<>();
            h.put("Accept", "*/*");
            // An empty, non-null body still makes this a POST with output enabled.
            Res a = request(base + "/iserv/messenger/authenticate", "POST", "", h);
            // Anything other than a 200 response with a JSON object ends the chat check without
            // error.
            if (a.code != 200 || !a.body.trim().startsWith("{")) return;
            JSONObject j = new JSONObject(a.body);
            token = j.optString("access_token", null);
            self = j.optString("user_id", "");
            hs = base;
            // The fetched token, user id and homeserver are held only in local variables for this
            // run.
            if (token == null) return;
        }
        // sync without waiting; only the last message of each room is needed
        String filter = URLEncoder.encode(
                "{\"room\":{\"timeline\":{\"limit\":1,\"types\":[\"m.room.message\"]},"
                        + "\"state\":{\"lazy_load_members\":true}},"
                        + "\"presence\":{\"not_types\":[\"*\"]}}", "UTF-8");
        Map<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer " + token);
        Res res = request(hs + "/_matrix/client/v3/sync?timeout=0"
                        + "&filter=" + filter,
                "GET", null, h);
        if (res.code == 401) { // token rejected: drop the cached token
            p.edit().remove("mx_token").apply();
            return;
        }
        // Other failures leave the watermark unchanged.
        if (res.code != 200) return;

        JSONObject json = new JSONObject(res.body);
        JSONObject joined = json.optJSONObject("rooms") == null ? null
                : json.optJSONObject("rooms").optJSONObject("join");
        if (joined == null) return;
        // Timestamp of the newest message seen so far; zero means no chat check has stored one
        // yet.
        long seenTs = p.getLong("is_chat_ts", 0);
        long maxTs = seenTs;
        int n = 0;
        for (Iterator<String> it = joined.keys(); it.hasNext(); ) {
            String roomId = it.next();
            JSONObject room = joined.optJSONObject(roomId);
            if (room == null) continue;
            int unread = room.optJSONObject("unread_notifications") == null ? 0
                    : room.optJSONObject("unread_notifications").optInt("notification_count", 0);
            JSONArray ev = room.optJSONObject("timeline") == null ? new JSONArray()
                    : room.optJSONObject("timeline").optJSONArray("events");
            if (ev == null || ev.length() == 0) continue;
            // Takes the final timeline event, the room's newest message.
            JSONObject last = ev.optJSONObject(ev.length() - 1);
            long ts = last.optLong("origin_server_ts");
            // The watermark advances before any filter, so the user's own messages and rooms past
            // the cap move it forward too.
            maxTs = Math.max(maxTs, ts);
            // only unread rooms whose last message is newer than the last run and not from the user
            if (unread == 0 || ts <= seenTs || self.equals(last.optString("sender")))
                continue;
            // The cap of four counts shown notifications; rooms beyond it are skipped, but their
            // timestamps are already in maxTs, so the next run does not show them either.
            if (seenTs == 0 || n >= 4) continue; // first run only tags the rooms as known, no spam
            // Display name of the sender (state) beats the raw @user:server
            String from = last.optString("sender").replaceFirst("^@", "").split(":")[0];
            String roomName = null;
            JSONArray state = room.optJSONObject("state") == null
                    ? new JSONArray() : room.optJSONObject("state").optJSONArray("events");
            for (int k = 0; state != null && k < state.length(); k++) {
                JSONObject s = state.optJSONObject(k);
                // m.room.name events set the room name; a later one in the list overrides an
                // earlier one.
                if ("m.room.name".equals(s.optString("type")))
                    roomName = s.optJSONObject("content").optString("name");
                if ("m.room.member".equals(s.optString("type"))
                        && last.optString("sender").equals(s.optString("state_key"))) {
                    // A member event whose state_key equals the sender supplies the display name
                    // when it is non-empty.
                    String dn = s.optJSONObject("content").optString("displayname", "");
                    if (!dn.isEmpty()) from = dn;
                }
            }
            String text = last.optJSONObject("content") == null ? ""
                    : last.optJSONObject("content").optString("body", "");
            // Named rooms put the room name in the title and "sender: text" in the body; unnamed
            // ones use the sender as the title.
            String title = roomName != null && !roomName.isEmpty() ? roomName : from;
            String body = (roomName != null && !roomName.isEmpty() ? from + ": " : "") + text
                    + (unread > 1 ? "  (+" + (unread - 1) + ")" : "");
            // Ids fall in 6000–6999, apart from the 5000–5999 range of IServ notifications, and
            // each room id maps to a fixed id.
            Notifs.show(ctx, 6000 + Math.abs(roomId.hashCode() % 1000),
                    Notifs.CH_ISERV, title, body);
            n++;
        }
        // If no event carried a timestamp and none was stored before, the current time is saved
        // instead of 0, so the next run counts as primed.
        p.edit().putLong("is_chat_ts", maxTs == 0 ? System.currentTimeMillis() : maxTs).apply();
    }

}
