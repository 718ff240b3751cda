/*
 * Opens the IServ viewer through openIServ and works its WebView through Robolectric shadows. The
 * single test follows one session in order: the first URL, login injection until the page confirms
 * it, style and viewport injection afterwards, link handling, a download carrying the session
 * cookie, a file chooser result and back navigation.
 */
package app.sydanor.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IServActivityTest {

    private final Host host = new Host();
    private static final String URL = "https://school.example/iserv/";

    @Test
    public void loadsInjectsLogsInOnceAndHandsOnLinksDownloadsAndFiles() throws Exception {
        host.launch();
        // The apostrophe in the password checks that it reaches the script literally, inside a
        // double-quoted string.
        host.call("openIServ", new JSONObject().put("url", URL).put("username", "anna")
                .put("password", "se'cret").put("css", "body{color:red}").put("bg", "#202020"));
        Activity iserv = host.others.get(IServActivity.class.getName());
        // The WebView is the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) iserv.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());

        // The login form is filled and sent until the page reports it once.
        WebViewClient client = shadow.getWebViewClient();
        client.onPageFinished(web, URL);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("u.value=\"anna\";p.value=\"se'cret\""));
        // Script callback results arrive as JSON text. "no" means the login is not confirmed yet,
        // so further progress runs the form script again.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        shadow.getWebChromeClient().onProgressChanged(web, 80);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("input[name=_password]"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        // After "ok", the next finished page gets the custom CSS and the viewport meta instead of
        // the login script.
        client.onPageFinished(web, URL + "home");
        String js = shadow.getLastEvaluatedJavascript();
        assertTrue(js.contains("s.textContent=\"body{color:red}\""));
        assertTrue(js.contains("m.content='width=device-width, initial-scale=1'"));

        // A link on the same site stays in the WebView. A link to another host is not loaded there
        // but handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, Host.request(Uri.parse(URL + "mail"))));
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request(Uri.parse("https://other.example/x"))));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());

        // A cookie for the site, which must travel on the download request so the server sees the
        // session.
        CookieManager.getInstance().setCookie(URL, "IServSession=abc");
        shadow.getDownloadListener().onDownloadStart(URL + "file/plan.pdf", "Mozilla",
                "attachment; filename=\"plan.pdf\"", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf((DownloadManager) iserv.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        assertTrue(shadowOf(dm.getRequest(0)).getRequestHeaders().contains(new Pair<>("Cookie", "IServSession=abc")));

        // Holder that the chooser callback fills.
        Uri[][] chosen = new Uri[1][];
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        shadow.getWebChromeClient().onShowFileChooser(web, (ValueCallback<Uri[]>) uris -> chosen[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"*/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return pick; }
                });
        // The picked file comes back as the activity result for the chooser's intent and is passed
        // on to the callback.
        shadowOf(iserv).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/notes.pdf")));
        assertNotNull(chosen[0]);
        assertEquals("content://files/notes.pdf", chosen[0][0].toString());

        // With two history entries, the first back press goes back without finishing and the
        // second finishes the activity.
        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory(URL + "mail");
        iserv.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(iserv.isFinishing());
        iserv.onBackPressed();
        assertTrue(iserv.isFinishing());
    }
}
