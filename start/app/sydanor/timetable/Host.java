package app.sydanor.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone around the app, with Robolectric as the host: it launches MainActivity, posts the
 * page's plugin calls through Capacitor's JS bridge, and does what the system would do (deliver
 * the alarm, boot, run the periodic work, tap a notification, grant, fix the location, let time
 * pass). Used by the start (Start) and by the jobs' tests.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> main;
    public final Map<String, Activity> others = new LinkedHashMap<>();
    public ServiceController<RecorderService> recorder;
    private final Set<UUID> workRun = new HashSet<>();
    private final Map<Integer, String> shown = new LinkedHashMap<>();
    private int calls = 0, toasts = 0, lastDnd = -1;
    private ShadowActivity.PermissionsRequest answered;
    private final List<String> seen = new ArrayList<>();

    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The phone's clock starts at the real date and time (Robolectric's starts near 1970).
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        pump();
        return main.get();
    }

    /** The phone's clock, which the host moves (a test's own System.currentTimeMillis is the JVM's). */
    public long now() {
        return System.currentTimeMillis();
    }

    public WebView webView() {
        return main.get().getBridge().getWebView();
    }

    /** What the app's WebView is served for a path of its own origin, as the page loads it. */
    public String page(String path) throws Exception {
        Uri url = Uri.parse(main.get().getBridge().getAppUrl()).buildUpon().path(path).build();
        WebResourceResponse r = main.get().getBridge().getLocalServer().shouldInterceptRequest(request(url));
        return r == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A WebView's request for a page, as its engine hands it to the app's client. */
    public static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The page's call of a Sydanor method: {success, data} or {success: false, error}. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        String id = "c" + (++calls);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "Sydanor").put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge"))
                .postMessage(msg.toString());
        // Up to a minute of real time (the app's clock is Robolectric's and stands still here).
        for (int tries = 0; tries < 12_000; tries++) {
            pump();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + method);
    }

    public JSONObject call(String method, String options) throws Exception {
        return call(method, new JSONObject(options));
    }

    // ── What the phone does ──

    public AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
    }

    /** Moves the clock to the app's alarm and delivers it. */
    public boolean alarm() {
        ShadowAlarmManager am = shadowOf(alarms());
        ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
        if (next == null) return false;
        long ahead = next.getTriggerAtMs() - System.currentTimeMillis();
        if (ahead > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ahead));
        am.fireAlarm(next);
        pump();
        return true;
    }

    /** A restart: the alarms are gone, then BOOT_COMPLETED. */
    public void boot() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            alarms().cancel(a.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
    }

    /** Runs each enqueued periodic work once (its network constraint met, its period due). */
    public void work() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfos(
                WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            driver.setAllConstraintsMet(w.getId());
            if (!workRun.add(w.getId())) driver.setPeriodDelayMet(w.getId());
        }
        pump();
    }

    /** A tap on a notification (action -1) or on one of its action buttons. */
    public void tap(int id, int action) throws Exception {
        Notification n = notification(id);
        if (n == null) throw new IllegalArgumentException("no notification " + id);
        (action < 0 ? n.contentIntent : n.actions[action].actionIntent).send();
        pump();
        waitFor(Duration.ofSeconds(1));
    }

    /** The user allows; Do-Not-Disturb access (granted on its settings screen) is one of them. */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        for (String p : permissions) {
            if (p.equals(Manifest.permission.ACCESS_NOTIFICATION_POLICY)) {
                shadowOf(notifications()).setNotificationPolicyAccessGranted(true);
            }
        }
    }

    /** The device's location fix, as its providers report it now. */
    public void location(double lat, double lng, float accuracy) {
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(accuracy);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(l);
        }
        pump();
    }

    /** Lets the clock run. */
    public void waitFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        pump();
    }

    /** Delivers what the app started: activities and the recorder service. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 10; round++) {
            Intent a = shadowOf(app).getNextStartedActivity();
            Intent s = shadowOf(app).getNextStartedService();
            if (a == null && s == null) break;
            if (a != null) startActivity(a);
            if (s != null) startService(s);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.PermissionsRequest asked = main == null ? null
                : shadowOf(main.get()).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            // The user allows what the app asks for.
            answered = asked;
            grant(asked.requestedPermissions);
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (recorder != null && shadowOf(recorder.get()).isStoppedBySelf()) {
            recorder.destroy();
            recorder = null;
        }
    }

    private void startActivity(Intent a) {
        seen.add("activity " + a.toUri(0));
        String cls = a.getComponent() == null ? "" : a.getComponent().getClassName();
        if (cls.equals(MainActivity.class.getName())) {
            main.newIntent(a).resume();
        } else if (cls.equals(IServActivity.class.getName())) {
            others.put(cls, Robolectric.buildActivity(IServActivity.class, a).setup().get());
        }
    }

    private void startService(Intent s) {
        seen.add("service " + s.toUri(0));
        if (s.getComponent() == null
                || !s.getComponent().getClassName().equals(RecorderService.class.getName())) return;
        if (recorder == null) recorder = Robolectric.buildService(RecorderService.class, s).create();
        recorder.withIntent(s).startCommand(0, 1);
    }

    public NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** The notification shown under this id, or null. */
    public Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /** A notification as a user sees it: id, channel, title, text and its buttons. */
    public static JSONObject describe(StatusBarNotification sbn) throws Exception {
        Notification n = sbn.getNotification();
        JSONArray actions = new JSONArray();
        if (n.actions != null) for (Notification.Action a : n.actions) actions.put(String.valueOf(a.title));
        return new JSONObject().put("id", sbn.getId()).put("channel", n.getChannelId())
                .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .put("actions", actions);
    }

    /** What changed for the user since the last report. */
    public List<String> report() throws Exception {
        List<String> out = new ArrayList<>(seen);
        seen.clear();
        Map<Integer, String> now = new LinkedHashMap<>();
        for (StatusBarNotification sbn : notifications().getActiveNotifications()) {
            now.put(sbn.getId(), describe(sbn).toString());
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(shown.get(e.getKey()))) out.add("notification " + e.getValue());
        }
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) out.add("notification removed " + id);
        shown.clear();
        shown.putAll(now);
        List<Toast> all = shadowOf(app).getShownToasts();
        if (all.size() > toasts) out.add("toast " + ShadowToast.getTextOfLatestToast());
        toasts = all.size();
        int dnd = notifications().getCurrentInterruptionFilter();
        if (dnd != lastDnd) out.add("do-not-disturb filter " + dnd);
        lastDnd = dnd;
        return out;
    }
}
