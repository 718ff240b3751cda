package app.sydanor.timetable;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

// Background WebUntis change checker. It asks the timetable server (with the
// credentials stored in SharedPreferences) for today + tomorrow and pings only
// on NEWLY appeared changes — cancelled / room / teacher — not on the changes
// already seen. First run just seeds the baseline (no flood when enabling).
public class UntisWorker extends Worker {
    private String cookie = null;

    public UntisWorker(Context c, WorkerParameters p) { super(c, p); }

    private org.json.JSONObject rpc(String base, String school, String method, org.json.JSONObject params) throws Exception {
        java.net.URL url = new java.net.URL(base + "/jsonrpc.do?school=" + java.net.URLEncoder.encode(school, "UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        org.json.JSONObject req = new org.json.JSONObject()
            .put("id", "1").put("method", method).put("params", params).put("jsonrpc", "2.0");
        try (java.io.OutputStream os = c.getOutputStream()) {
            os.write(req.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Reading the error stream lets a JSON error body reach the check below.
        java.io.InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while (is != null && (n = is.read(buf)) > 0) bo.write(buf, 0, n);
        org.json.JSONObject resp = new org.json.JSONObject(bo.toString("UTF-8"));
        if (resp.has("error")) throw new Exception(resp.optJSONObject("error").optString("message"));
        return resp;
    }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        android.content.SharedPreferences p = Scheduler.prefs(c);
        if (!p.getBoolean("un_enabled", false)) return Result.success();
        String server = p.getString("un_server", null);
        String school = p.getString("un_school", null);
        String user = p.getString("un_user", null);
        String pass = p.getString("un_pass", null);
        // Returning success for missing settings avoids pointless retries.
        if (server == null || school == null || user == null || pass == null) return Result.success();
        String base = "https://" + server + "/WebUntis";
        try {
            org.json.JSONObject auth = rpc(base, school, "authenticate", new org.json.JSONObject()
                .put("user", user).put("password", pass).put("client", "Sydanor"));
            cookie = "JSESSIONID=" + auth.getJSONObject("result").getString("sessionId");

            java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
            java.util.Calendar cal = java.util.Calendar.getInstance();
            int startDate = Integer.parseInt(df.format(cal.getTime()));
            cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
            int endDate = Integer.parseInt(df.format(cal.getTime()));

            org.json.JSONObject tt = rpc(base, school, "getTimetable", new org.json.JSONObject()
                .put("id", p.getInt("un_elId", 0)).put("type", p.getInt("un_elType", 5))
                .put("startDate", startDate).put("endDate", endDate));
            org.json.JSONArray rows = tt.optJSONArray("result");
            // A failed logout is ignored, so an already fetched timetable is still processed.
            try { rpc(base, school, "logout", new org.json.JSONObject()); } catch (Exception ignore) {}
            if (rows == null) return Result.success();

            // Subjects are needed for human-readable names
            org.json.JSONObject subjects = new org.json.JSONObject(p.getString("un_subjects", "{}"));

            org.json.JSONObject seen = new org.json.JSONObject(p.getString("un_seen", "{}"));
            boolean first = !p.getBoolean("un_init", false);
            org.json.JSONObject now = new org.json.JSONObject();
            int pinged = 0;
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject r = rows.getJSONObject(i);
                String code = r.optString("code", "");
                boolean room = hasOrig(r.optJSONArray("ro"));
                boolean teacher = hasOrig(r.optJSONArray("te"));
                if (code.isEmpty() && !room && !teacher) continue;
                // The date is part of the key, so the same lesson id today and tomorrow is tracked
                // separately.
                String key = r.optString("id") + ":" + r.optInt("date");
                // Any difference in code, room flag or teacher flag counts as new; for example
                // "cancelled" with a room change gives "cancelledR".
                String sig = code + (room ? "R" : "") + (teacher ? "T" : "");
                now.put(key, sig);
                // The first run only records current changes, so enabling the feature does not
                // flood notifications.
                if (first) continue; // baseline only
                if (sig.equals(seen.optString(key, null))) continue;
                // This skips instead of breaking, so rows past the cap still go into now and are
                // stored as seen.
                if (pinged >= 4) continue; // at most 4 notifications per run
                org.json.JSONArray su = r.optJSONArray("su");
                String name = su != null && su.length() > 0
                    ? subjects.optString(String.valueOf(su.getJSONObject(0).optInt("id")),
                        su.getJSONObject(0).optString("name", "")) : "";
                // startTime is HHMM as an int; for example 745 becomes "7:45".
                String time = String.format(java.util.Locale.US, "%d:%02d",
                    r.optInt("startTime") / 100, r.optInt("startTime") % 100);
                String day = r.optInt("date") == startDate
                    ? p.getString("un_tToday", "Today") : p.getString("un_tTomorrow", "Tomorrow");
                String ttl;
                if ("cancelled".equals(code)) ttl = p.getString("un_tCancelled", "Cancelled");
                else if (room) ttl = p.getString("un_tRoom", "Room change");
                else ttl = p.getString("un_tChanged", "Changed");
                // The id falls in 8000..8899 and depends only on lesson and date, so a later
                // change to the same lesson replaces its earlier notification instead of stacking.
                Notifs.showTo(c, Math.abs(key.hashCode()) % 900 + 8000, Notifs.CH_CHANGES, ttl + ": " + name, day + " · " + time, Scheduler.TAB_TODAY);
                pinged++;
            }
            // Seen is replaced, not merged, so a change that vanishes and later returns pings
            // again. Setting un_init ends the silent baseline run.
            p.edit().putString("un_seen", now.toString()).putBoolean("un_init", true).apply();
            return Result.success();
        } catch (Exception e) {
            // On retry, un_seen and un_init stay as they were.
            return Result.retry();
        }
    }
    /**
     * An entry carrying "orgid" marks an element that was swapped for another one.
     */
    private static boolean hasOrig(org.json.JSONArray a) {
        if (a == null) return false;
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i) != null && a.optJSONObject(i).has("orgid")) return true;
        return false;
    }
}
