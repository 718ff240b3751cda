package app.sydanor.timetable;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches MainActivity in Robolectric, then runs the steps file named by
 * -Dsteps (one JSON object a line: {"call": method, "options": {...}} as the page sends it, or
 * {"host": "alarm" | "boot" | "work" | "tap" | "grant" | "location" | "wait", ...}), printing
 * after each step what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.launch();
        System.out.println("launched: " + host.webView().getUrl());
        String page = host.page("/");
        System.out.println("page: " + (page == null ? "not found" : page.replaceAll("(?s).*<title>|</title>.*", "")));
        print(host);
        String steps = System.getProperty("steps");
        if (steps == null) return;
        // Read a line at a time, so that the steps may also come through a named pipe.
        BufferedReader in = Files.newBufferedReader(Paths.get(steps));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            // "now", "now+N" or "now-N" (seconds) stand for the page's Date.now() arithmetic.
            Matcher m = Pattern.compile("\"now([+-]\\d+)?\"").matcher(line);
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, String.valueOf(host.now()
                    + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 1000)));
            try {
                step(host, new JSONObject(m.appendTail(sb).toString()));
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            print(host);
        }
    }

    private static void step(Host host, JSONObject s) throws Exception {
        if (s.has("call")) {
            System.out.println("  = " + host.call(s.getString("call"), s.optJSONObject("options") == null
                    ? new JSONObject() : s.getJSONObject("options")));
            return;
        }
        switch (s.getString("host")) {
            case "alarm": if (!host.alarm()) System.out.println("  no alarm is set"); break;
            case "boot": host.boot(); break;
            case "work": host.work(); break;
            case "tap": host.tap(s.getInt("id"), s.optInt("action", -1)); break;
            case "grant": {
                JSONArray p = s.getJSONArray("permissions");
                for (int i = 0; i < p.length(); i++) host.grant(p.getString(i));
                break;
            }
            case "location": host.location(s.getDouble("lat"), s.getDouble("lng"),
                    (float) s.optDouble("accuracy", 20)); break;
            case "wait": host.waitFor(Duration.ofMillis((long) (s.getDouble("seconds") * 1000))); break;
            default: System.out.println("  unknown step");
        }
    }

    private static void print(Host host) throws Exception {
        for (String line : host.report()) System.out.println("  " + line);
    }
}
