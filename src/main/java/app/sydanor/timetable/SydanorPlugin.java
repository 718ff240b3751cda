/*
 * Exposes native features to the web page as methods of the Capacitor plugin Sydanor: event
 * alarms, log hand-over, Do-Not-Disturb access, a recorder, window colours, the IServ login and
 * viewer, watch settings and WebDAV requests. On load it registers two periodic background
 * workers. Most methods pass the call's arguments to helper classes (Scheduler, RecorderService,
 * IServSession, Dav) and resolve with what they return. Network calls run on a new thread and
 * resolve from there. Settings and logs live in the SharedPreferences that Scheduler.prefs
 * returns.
 */
package app.sydanor.timetable;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** The bridge between the web page and the native parts. */
@CapacitorPlugin(name = "Sydanor", permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}),
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
})
public class SydanorPlugin extends Plugin {

    // Runs when the bridge loads the plugin. KEEP leaves an already queued work of the same name
    // untouched, so a reload doesn't restart its 15-minute period. Fifteen minutes is the shortest
    // period WorkManager allows. The network constraint holds each run back until a connection
    // exists.
    @Override
    public void load() {
        // The IServ and WebUntis watches; each worker checks its own enabled flag.
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager wm = WorkManager.getInstance(getContext());
        wm.enqueueUniquePeriodicWork("untis", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(UntisWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(net).build());
        wm.enqueueUniquePeriodicWork("iserv", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(IServWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(net).build());
    }

    // ── Events, logs, Do-Not-Disturb ──

    @PluginMethod
    public void schedule(PluginCall call) {
        // scheduleNext takes only the context, so it works from what saveEvents stored. Saving
        // must come first, or the next alarm is set from the old list. A call without events
        // passes an empty array.
        Scheduler.saveEvents(getContext(), call.getArray("events", new JSArray()));
        Scheduler.scheduleNext(getContext());
        call.resolve();
    }

    /** presence and checkins stay; recDone and the launch target are handed over once. */
    @PluginMethod
    public void takeLogs(PluginCall call) {
        SharedPreferences p = Scheduler.prefs(getContext());
        try {
            JSObject out = new JSObject();
            // A stored value that isn't valid JSON makes the constructor throw. The call is then
            // rejected before anything is removed.
            out.put("presence", new JSObject(p.getString(Scheduler.PRESENCE, "{}")));
            out.put("checkins", new JSObject(p.getString(Scheduler.CHECKINS, "{}")));
            out.put("recDone", new JSArray(p.getString(Scheduler.RECDONE, "[]")));
            out.put("launch", p.getString("launch", null));
            out.put("launchAt", p.getLong("launchAt", 0));
            // Removal happens after every value was read and before resolving. A second call right
            // after therefore gets an empty recDone, a null launch and launchAt 0.
            p.edit().remove(Scheduler.RECDONE).remove("launch").remove("launchAt").apply();
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void dndAccess(PluginCall call) {
        boolean granted = Scheduler.dndAccess(getContext());
        // The settings screen opens only when access is missing and the page asked with open:
        // true. The reply still carries the state from before, since the user decides there later.
        // NEW_TASK lets the start work from a context that is not an activity.
        if (!granted && call.getBoolean("open", false)) {
            getContext().startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        JSObject out = new JSObject();
        out.put("granted", granted);
        call.resolve(out);
    }

    // ── Recorder ──

    @PluginMethod
    public void startRecording(PluginCall call) {
        // maxMinutes defaults to 100 when the page leaves it out.
        RecorderService.start(getContext(), call.getString("title"), call.getInt("maxMinutes", 100));
        call.resolve();
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        RecorderService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void recorderState(PluginCall call) {
        JSObject out = new JSObject();
        // recording is derived from currentPath alone; the other fields are reported as the
        // service left them.
        out.put("recording", RecorderService.currentPath != null);
        out.put("path", RecorderService.currentPath);
        out.put("startedAt", RecorderService.startedAt);
        out.put("armedFor", RecorderService.armedFor);
        out.put("lastPath", RecorderService.lastPath);
        out.put("lastDuration", RecorderService.lastDuration);
        call.resolve(out);
    }

    // ── Window ──

    @PluginMethod
    public void setWindowColors(PluginCall call) {
        // Both colours are parsed here, so a bad colour string throws before the window is
        // touched. The window may only be changed on the UI thread, and the call resolves from
        // there once the two-tone background is set.
        int top = Color.parseColor(call.getString("top"));
        int bottom = Color.parseColor(call.getString("bottom"));
        getActivity().runOnUiThread(() -> {
            getActivity().getWindow().setBackgroundDrawable(new TwoTone(top, bottom));
            call.resolve();
        });
    }

    // ── IServ ──

    @PluginMethod
    public void iservLogin(PluginCall call) {
        IServSession session = new IServSession("https://" + call.getString("host"));
        new Thread(() -> {
            IServSession.Login res = session.login(call.getString("user"), call.getString("password"));
            JSObject out = new JSObject();
            out.put("ok", res.ok);
            out.put("code", res.code);
            out.put("message", res.message);
            call.resolve(out);
        }).start();
    }

    @PluginMethod
    public void openIServ(PluginCall call) {
        Intent in = new Intent(getContext(), IServActivity.class);
        // Each of the five keys is copied as a string extra; a key the page left out arrives as a
        // null extra.
        for (String key : new String[]{"url", "username", "password", "css", "bg"}) {
            in.putExtra(key, call.getString(key));
        }
        getActivity().startActivity(in);
        call.resolve();
    }

    /** Stores the watches' settings (un_*, is_*, mx_*) by their JSON type; null removes. */
    @PluginMethod
    public void saveSettings(PluginCall call) {
        // All keys go into one editor and are written together by the single apply below, which
        // commits asynchronously.
        SharedPreferences.Editor e = Scheduler.prefs(getContext()).edit();
        JSObject data = call.getData();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = data.opt(key);
            // The order of checks keeps Boolean apart from numbers and keeps small integers as
            // int. For example, 15 is stored with putInt, 1766000000000 (a Long, too big for int)
            // with putLong, and strings, arrays or objects as their text. JSON null or a missing
            // value removes the key.
            if (v == null || v == JSONObject.NULL) e.remove(key);
            else if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
            else if (v instanceof Integer) e.putInt(key, (Integer) v);
            else if (v instanceof Number) e.putLong(key, ((Number) v).longValue());
            else e.putString(key, v.toString());
        }
        e.apply();
        call.resolve();
    }

    // ── WebDAV ──

    @PluginMethod
    public void davRequest(PluginCall call) {
        // Runs off the main thread because Dav does blocking network I/O. Header values are read
        // as strings, and a given body is sent as UTF-8 bytes, otherwise null. String.valueOf
        // turns an exception without a message into the text null rather than passing null to
        // reject.
        new Thread(() -> {
            try {
                Map<String, String> headers = new HashMap<>();
                JSObject h = call.getObject("headers", new JSObject());
                for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                    String key = it.next();
                    headers.put(key, h.getString(key));
                }
                String body = call.getString("body");
                resolveDav(call, Dav.request(call.getString("host"), call.getString("method"),
                        call.getString("path"), call.getString("user"), call.getString("password"),
                        headers, body == null ? null : body.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()));
            }
        }).start();
    }

    @PluginMethod
    public void davList(PluginCall call) {
        new Thread(() -> {
            try {
                // Lists the folder through Dav.propfind; the tests expect status 207 and a
                // multistatus body.
                resolveDav(call, Dav.propfind(call.getString("host"), call.getString("path"),
                        call.getString("user"), call.getString("password")));
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()));
            }
        }).start();
    }

    // Any HTTP status, such as 401 for a wrong password, resolves the call; only an exception
    // rejects it.
    private static void resolveDav(PluginCall call, Dav.Result r) {
        JSObject out = new JSObject();
        out.put("status", r.status);
        out.put("body", r.body);
        call.resolve(out);
    }
}
