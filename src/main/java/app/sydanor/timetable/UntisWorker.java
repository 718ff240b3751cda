/*
 * Runs as a WorkManager job that logs into a WebUntis JSON-RPC endpoint, fetches a two-day
 * timetable for the configured element and logs out again. doWork drives that sequence, while rpc
 * carries each call and keeps the session cookie in a field, so authenticate must succeed before
 * getTimetable can work. Each changed lesson is reduced to a key and a signature, and the
 * resulting map replaces the stored one whenever rows come back. Any exception in the sequence
 * makes WorkManager retry the job.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Background WebUntis change checker. It asks the timetable server (with the
// credentials stored in SharedPreferences) for today + tomorrow and pings only
// on NEWLY appeared changes — cancelled / room / teacher — not on the changes
// already seen. First run just seeds the baseline (no flood when enabling).
public class UntisWorker extends Worker {
    /**
     * Set after authenticate and sent by rpc on every later call in this run; it is null until
     * then, so the authenticate request goes out without a cookie.
     */
    private String cookie = null;

    public UntisWorker(Context c, WorkerParameters p) { super(c, p); }

    /**
     * Posts one JSON-RPC 2.0 request to the school's endpoint and returns the parsed response; an
     * error member in the response becomes an exception, so server-side failures reach doWork the
     * same way network failures do.
     */
    private JSONObject rpc(String base, String school, String method, JSONObject params) throws Exception {
        URL url = new URL(base + "/jsonrpc.do?school=" + URLEncoder.encode(school, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        JSONObject req = new JSONObject()
            .put("id", "1").put("method", method).put("params", params).put("jsonrpc", "2.0");
        try (OutputStream os = c.getOutputStream()) {
            os.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Responses with status 400 or above are still read, from the error stream, so their JSON
        // error message can surface; a null stream leaves the body empty, and parsing that empty
        // text throws.
        InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while (is != null && (n = is.read(buf)) > 0) bo.write(buf, 0, n);
        JSONObject resp = new JSONObject(bo.toString("UTF-8"));
        if (resp.has("error")) throw new Exception(resp.optJSONObject("error").optString("message"));
        return resp;
    }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences p = Scheduler.prefs(c);
        // A disabled or incompletely configured check reports success rather than retry, because
        // nothing can be fetched until the settings change.
        if (!p.getBoolean("un_enabled", false)) return Result.success();
        String server = p.getString("un_server", null);
        String school = p.getString("un_school", null);
        String user = p.getString("un_user", null);
        String pass = p.getString("un_pass", null);
        if (server == null || school == null || user == null || pass == null) return Result.success();
        String base = "https://" + server + "/WebUntis";
        try {
            JSONObject auth = rpc(base, school, "authenticate", new JSONObject()
                .put("user", user).put("password", pass).put("client", "Sydanor"));
            cookie = "JSESSIONID=" + auth.getJSONObject("result").getString("sessionId");

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Calendar cal = Calendar.getInstance();
            // Dates become yyyyMMdd integers, so today and tomorrow compare as plain ints, and
            // Calendar.add rolls over month and year ends.
            int startDate = Integer.parseInt(df.format(cal.getTime()));
            cal.add(Calendar.DAY_OF_YEAR, 1);
            int endDate = Integer.parseInt(df.format(cal.getTime()));

            JSONObject tt = rpc(base, school, "getTimetable", new JSONObject()
                .put("id", p.getInt("un_elId", 0)).put("type", p.getInt("un_elType", 5))
                .put("startDate", startDate).put("endDate", endDate));
            JSONArray rows = tt.optJSONArray("result");
            // Logout runs before the null check and its failure is ignored, because the timetable
            // is already in hand.
            try { rpc(base, school, "logout", new JSONObject()); } catch (Exception ignore) {}
            if (rows == null) return Result.success();

            // Subjects are needed for human-readable names
            JSONObject subjects = new JSONObject(p.getString("un_subjects", "{}"));

            JSONObject seen = new JSONObject(p.getString("un_seen", "{}"));
            boolean first = !p.getBoolean("un_init", false);
            JSONObject now = new JSONObject();
            int pinged = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                String code = r.optString("code", "");
                boolean room = hasOrig(r.optJSONArray("ro"));
                boolean teacher = hasOrig(r.optJSONArray("te"));
                if (code.isEmpty() && !room && !teacher) continue;
                // A lesson is keyed by id plus date, and its signature joins the change code with
                // R and T flags, e.g. a cancelled lesson with a changed room gives cancelledR, so
                // any new kind of change on the same lesson differs from the stored value.
                String key = r.optString("id") + ":" + r.optInt("date");
                String sig = code + (room ? "R" : "") + (teacher ? "T" : "");
                now.put(key, sig);
                if (first) continue; // baseline only
                if (sig.equals(seen.optString(key, null))) continue;
                // Lessons past the fourth are still recorded in now, so the next run treats them
                // as seen and never notifies them.
                if (pinged >= 4) continue; // at most 4 notifications per run
                JSONArray su = r.optJSONArray("su");
                // Looks up the first subject's id in the stored subjects map, falls back to the
                // row's own name, and uses an empty name when no subject is listed.
                String name = su != null && su.length() > 0
                    ? subjects.optString(String.valueOf(su.getJSONObject(0).optInt("id")),
                        su.getJSONObject(0).optString("name", "")) : "";
                // startTime is an hhmm integer, e.g. 745 gives 7:45.
                String time = String.format(Locale.US, "%d:%02d",
                    r.optInt("startTime") / 100, r.optInt("startTime") % 100);
                String day = r.optInt("date") == startDate
                    ? p.getString("un_tToday", "Today") : p.getString("un_tTomorrow", "Tomorrow");
                String ttl;
                if ("cancelled".equals(code)) ttl = p.getString("un_tCancelled", "Cancelled");
                else if (room) ttl = p.getString("un_tRoom", "Room change");
                else ttl = p.getString("un_tChanged", "Changed");
                // The id comes from the key hash, so a repeat change on the same lesson reuses the
                // id and replaces the earlier notification.
                Notifs.showTo(c, Math.abs(key.hashCode()) % 900 + 8000, Notifs.CH_CHANGES, ttl + ": " + name, day + " · " + time, Scheduler.TAB_TODAY);
                pinged++;
            }
            // Only currently changed lessons are saved, so a change that disappears and later
            // returns notifies again.
            p.edit().putString("un_seen", now.toString()).putBoolean("un_init", true).apply();
            return Result.success();
        } catch (Exception e) {
            // Leaves un_seen untouched, so the retry compares against the same baseline.
            return Result.retry();
        }
    }
    /**
     * True when any entry carries orgid, which doWork treats as a changed room or teacher; null
     * arrays and non-object entries count as unchanged.
     */
    private static boolean hasOrig(JSONArray a) {
        if (a == null) return false;
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i) != null && a.optJSONObject(i).has("orgid")) return true;
        return false;
    }
}
