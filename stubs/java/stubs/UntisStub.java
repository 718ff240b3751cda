// Stand-in for a WebUntis server (see Stubs): JSON-RPC 2.0 at /WebUntis/jsonrpc.do?school=…
// with authenticate, getTimetable and logout. Its data file (stubs/untis.json) holds the schools,
// their users and each element's lessons, dated by "day" relative to today (0 today, 1 tomorrow).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UntisStub {

    private final Path data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();  // sessionId -> school

    private UntisStub(Path data) {
        this.data = data;
    }

    /** Serves the given data file on localhost; returns the port. */
    public static int start(Path data, int port) throws Exception {
        return Stubs.serve(port, "/WebUntis/jsonrpc.do", new UntisStub(data)::handle);
    }

    private void handle(HttpExchange ex) throws Exception {
        String schoolName = Stubs.form(ex.getRequestURI().getRawQuery()).get("school");
        JSONObject req = new JSONObject(Stubs.body(ex));
        JSONObject params = req.optJSONObject("params") == null ? new JSONObject() : req.getJSONObject("params");
        JSONObject school = schoolName == null ? null : Stubs.read(data).getJSONObject("schools").optJSONObject(schoolName);
        JSONObject res = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
        if (school == null) {
            Stubs.send(ex, 200, "application/json", error(res, -8500, "invalid schoolname").toString());
            return;
        }
        String session = Stubs.cookie(ex, "JSESSIONID");
        boolean loggedIn = session != null && schoolName.equals(sessions.get(session));
        switch (req.getString("method")) {
            case "authenticate": {
                String password = school.getJSONObject("users").optString(params.optString("user"), null);
                if (password == null || !password.equals(params.optString("password"))) {
                    error(res, -8504, "bad credentials");
                } else {
                    String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    sessions.put(id, schoolName);
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/WebUntis");
                    // In this stub, authenticate gives every user the same fixed personType 5 and
                    // personId 0, whereas WebUntis answers with the logged-in user's own person
                    // type and id.
                    res.put("result", new JSONObject().put("sessionId", id).put("personType", 5).put("personId", 0));
                }
                break;
            }
            case "getTimetable":
                if (!loggedIn) error(res, -8520, "not authenticated");
                else res.put("result", timetable(school, params));
                break;
            case "logout":
                sessions.remove(session);
                res.put("result", JSONObject.NULL);
                break;
            default:
                error(res, -32601, "Method not found");
        }
        Stubs.send(ex, 200, "application/json", res.toString());
    }

    private static JSONObject error(JSONObject res, int code, String message) throws Exception {
        return res.put("error", new JSONObject().put("code", code).put("message", message));
    }

    /** The element's lessons from startDate to endDate (yyyymmdd). */
    private static JSONArray timetable(JSONObject school, JSONObject params) throws Exception {
        JSONArray lessons = school.getJSONObject("timetables")
                .optJSONArray(params.optInt("type") + ":" + params.optInt("id"));
        JSONArray out = new JSONArray();
        DateTimeFormatter ymd = DateTimeFormatter.BASIC_ISO_DATE;
        for (int i = 0; lessons != null && i < lessons.length(); i++) {
            JSONObject lesson = new JSONObject(lessons.getJSONObject(i).toString());
            int date = Integer.parseInt(LocalDate.now().plusDays(lesson.optInt("day")).format(ymd));
            if (date < params.optInt("startDate") || date > params.optInt("endDate")) continue;
            lesson.remove("day");
            out.put(lesson.put("date", date));
        }
        return out;
    }
}
