/*
 * Shows a web portal in a WebView started from the "url" extra. Links on that URL's host stay in
 * the WebView, and all other links go to other apps through ACTION_VIEW. Each time a page finishes
 * loading, and on every progress step past 60%, inject adds the theme CSS and a viewport tag; when
 * username and password extras were given, it also fills in and submits the login form until the
 * script reports success once. File choosers use request code 9 and return through
 * onActivityResult. Downloads go to the DownloadManager with the page's cookies, and cookies are
 * written to storage in onPause.
 */
package app.sydanor.timetable;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;

/**
 * Shows the IServ web interface in its own WebView, with theme CSS injection,
 * optional login autofill, file uploads and downloads via the DownloadManager.
 * Links off the IServ host are handed to other apps.
 */
public class IServActivity extends Activity {

    /**
     * The WebView whose history, settings and scripts the rest of the activity uses.
     */
    private WebView web;
    private ProgressBar bar;
    /**
     * host is the start URL's host and decides which links stay inside; css, user and pass come
     * from the intent and are read by inject.
     */
    private String host, css, user, pass;
    /**
     * Set once the login script has found both fields and submitted, which stops further login
     * attempts.
     */
    private boolean triedLogin = false;
    /**
     * The WebView's pending chooser callback, held from onShowFileChooser until onActivityResult
     * delivers the result and clears it.
     */
    private ValueCallback<Uri[]> fileCallback;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        String url = in.getStringExtra("url");
        host = Uri.parse(url).getHost();
        user = in.getStringExtra("username");
        pass = in.getStringExtra("password");
        css = in.getStringExtra("css");
        // A missing "bg" extra gives white; Color.parseColor throws IllegalArgumentException for a
        // string it cannot parse.
        int bg = Color.parseColor(in.getStringExtra("bg") != null ? in.getStringExtra("bg") : "#ffffff");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(bg);

        web = new WebView(this);
        web.setHapticFeedbackEnabled(false);
        web.setBackgroundColor(bg);

        // A horizontal bar 8 px high, placed over the top edge of the WebView by the FrameLayout.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);

        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams barP = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 8);
        root.addView(bar, barP);
        setContentView(root);

        // keep content clear of status/nav bars
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, wi) -> {
            // The IME inset is included, so the soft keyboard pads the layout instead of covering
            // the form fields.
            Insets ins = wi.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(ins.left, ins.top, ins.right, ins.bottom);
            // Returning CONSUMED stops the insets from reaching the children, so they are not
            // applied twice.
            return WindowInsetsCompat.CONSUMED;
        });

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are allowed for this WebView.
        cm.setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String scheme = u.getScheme();
                // http or https links on exactly the start host return false, so the WebView loads
                // them itself; other hosts, including subdomains, go to other apps.
                if (("http".equals(scheme) || "https".equals(scheme)) && host.equals(u.getHost())) {
                    return false;
                }
                // off-host pages and tel:, mailto:, intent: … — hand these to other apps
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) { inject(); }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                bar.setProgress(p);
                // The bar is hidden once loading reaches 100 and shown again when a new load
                // starts.
                bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
                // inject runs on each progress step past 60 and again in onPageFinished; the style
                // id check keeps the CSS from being added twice.
                if (p > 60) inject();
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Returning true promises to call cb later; on failure the callback is cleared and
                // false tells the WebView the request was not handled.
                fileCallback = cb;
                try {
                    startActivityForResult(p.createIntent(), 9);
                    return true;
                } catch (Exception e) { fileCallback = null; return false; }
            }
        });

        web.setDownloadListener((download, userAgent, disposition, mime, length) -> {
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(download));
                // Passing the page's cookies and user agent lets the DownloadManager fetch with
                // the same session. A failure drops the download and says so.
                req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(download));
                req.addRequestHeader("User-Agent", userAgent);
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type.
                String name = URLUtil.guessFileName(download, disposition, mime);
                req.setTitle(name);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is saved under that name in the public Downloads folder.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            } catch (Exception e) {
                Toast.makeText(this, "The download could not be started",
                        Toast.LENGTH_LONG).show();
            }
        });

        web.loadUrl(url);
    }

    /** Injects the theme CSS and a viewport meta tag, and, when credentials were
     *  given, fills in and submits the login form until that succeeds once. */
    private void inject() {
        try {
            StringBuilder js = new StringBuilder();
            js.append("(function(){try{");
            js.append("if(!document.getElementById('sydanor-style')){var s=document.createElement('style');");
            // JSONObject.quote turns the CSS into a quoted and escaped string literal, so quotes
            // or newlines in it stay inside the string.
            js.append("s.id='sydanor-style';s.textContent=").append(JSONObject.quote(css == null ? "" : css)).append(";");
            js.append("(document.head||document.documentElement).appendChild(s);}");
            js.append("var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');");
            js.append("m.name='viewport';document.head&&document.head.appendChild(m);}");
            // The viewport content is set on every run, even when the page already had its own
            // tag.
            js.append("m.content='width=device-width, initial-scale=1';");
            js.append("}catch(e){}})();");
            web.evaluateJavascript(js.toString(), null);

            // Only tried while no attempt has succeeded and both credentials were given.
            if (!triedLogin && user != null && pass != null) {
                String login =
                    "(function(){var u=document.querySelector('input[name=_username]'),p=document.querySelector('input[name=_password]');" +
                    "if(!u||!p)return 'no';u.value=" + JSONObject.quote(user) + ";p.value=" + JSONObject.quote(pass) + ";" +
                    "['input','change'].forEach(function(t){u.dispatchEvent(new Event(t,{bubbles:true}));p.dispatchEvent(new Event(t,{bubbles:true}));});" +
                    "var f=p.form;if(f){var b=f.querySelector('[type=submit]');if(b)b.click();else f.submit();}return 'ok';})();";
                // evaluateJavascript returns the result JSON-encoded, so "ok" arrives wrapped in
                // quotes; that is why contains is used rather than equals.
                web.evaluateJavascript(login, res -> {
                    if (res != null && res.contains("ok")) triedLogin = true;
                });
            }
        } catch (Exception ignored) {}
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // 9 is the request code used by onShowFileChooser; parseResult gives null for a cancelled
        // pick, and that null is still delivered to complete the request.
        if (req == 9 && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(code, data));
            fileCallback = null;
        }
    }

    @Override public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is nothing left to go back to.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // flush writes the cookies to storage, so the portal session is kept even if the process
        // is killed while paused.
        CookieManager.getInstance().flush();
    }
}
