/*
 * Logs into an IServ server over HttpURLConnection and keeps the session cookies in the cookies
 * map, which every call to request reads and updates. login drives the flow: get fetches /iserv/,
 * loginForm and attr take the password form apart, request posts it, metaRefresh follows HTML
 * refresh pages, and a second get checks that the session works. The outcome comes back as a Login
 * holding a short status code. The static HTML helpers use regular expressions on raw markup, so
 * they only recognise tags and attributes in the shapes their patterns expect.
 */
package app.sydanor.timetable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One IServ session: cookie store + redirect-following requests.
 *
 * Login = open /iserv/, read the login form (including its hidden inputs),
 * submit it with the credentials and verify that the session works.
 */
final class IServSession {

    /**
     * Non-greedy, so each match runs from one <form to the nearest </form>; loginForm walks these
     * matches in page order.
     */
    private static final Pattern FORM = Pattern.compile(
            "<form\\b[\\s\\S]*?</form>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the name attribute of the password input in either quote style; hasLoginForm uses it
     * on whole pages and loginForm on single forms.
     */
    private static final Pattern PW_FIELD = Pattern.compile(
            "name\\s*=\\s*[\"']_password[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Host URL without trailing slashes; get prefixes it to relative paths and login sends it as
     * the Origin header.
     */
    final String base;
    /**
     * Cookie jar shared by every request on this session, kept in insertion order so the Cookie
     * header lists cookies in the order they were first set; IServWorker copies it after a
     * successful login.
     */
    final Map<String, String> cookies = new LinkedHashMap<>();

    IServSession(String host) {
        // remove all trailing slashes
        this.base = host.replaceAll("/+$", "");
    }

    /**
     * Final response of request: status code, body decoded as UTF-8, and the URL reached after all
     * redirects, which login uses to resolve relative form actions and refresh targets.
     */
    static final class Res { int code; String body; String url; }

    /**
     * Sends one request and follows redirects by hand, taking cookies from every hop. At most 11
     * redirects are followed; the 12th throws. Returns the final response together with its URL.
     * Cookies and extra headers go only to hops with the first hop's scheme and host.
     */
    Res request(String url, String method, String formBody, Map<String, String> extraHeaders) throws Exception {
        int redirects = 0;
        URL origin = new URL(url);
        while (true) {
            URL at = new URL(url);
            boolean own = sameOrigin(at, origin);
            HttpURLConnection c = (HttpURLConnection) at.openConnection();
            c.setInstanceFollowRedirects(false); // redirects are followed manually to keep the cookies
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android) Sydanor");
            c.setRequestProperty("Accept-Language", "de-DE,de;q=0.9,en;q=0.8");
            // Every stored cookie is joined as name=value pairs separated by "; ", leaving a
            // trailing separator.
            if (own && !cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookies.entrySet())
                    sb.append(e.getKey()).append('=').append(e.getValue()).append("; ");
                c.setRequestProperty("Cookie", sb.toString());
            }
            // Extra headers are set after User-Agent and Accept-Language, so a repeated header
            // name replaces those defaults.
            if (own && extraHeaders != null)
                for (Map.Entry<String, String> e : extraHeaders.entrySet())
                    c.setRequestProperty(e.getKey(), e.getValue());
            // On a 307 or 308 hop the same body is written again to the new URL.
            if (formBody != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and reads the status and headers; a connection
            // failure surfaces here as an exception, which login maps to the network code.
            int code = c.getResponseCode();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String sc : h.getValue()) {
                    // Only the name=value part before the first ';' is kept; attributes such as
                    // Path, Domain and Expires are dropped.
                    String nv = sc.split(";", 2)[0];
                    int eq = nv.indexOf('=');
                    // Skips entries with no '=' or an empty name, such as "flag" or "=x".
                    if (eq <= 0) continue;
                    String name = nv.substring(0, eq).trim();
                    String val = nv.substring(eq + 1).trim();
                    // A Max-Age of zero, an empty value or the literal "deleted" removes the
                    // cookie, e.g. "sid=deleted; Max-Age=0" drops sid from the jar.
                    if (sc.toLowerCase().contains("max-age=0") || val.isEmpty() || val.equals("deleted"))
                        cookies.remove(name);
                    else
                        cookies.put(name, val);
                }
            }
            String loc = c.getHeaderField("Location");
            // A 3xx response without a Location header is not followed and is returned as the
            // final response.
            if (code >= 300 && code < 400 && loc != null) {
                url = new URL(new URL(url), loc).toString();
                // every redirect except 307/308 continues as a plain GET
                if (code != 307 && code != 308) { formBody = null; method = "GET"; extraHeaders = null; }
                c.disconnect();
                redirects++;
                if (redirects >= 12) throw new Exception("Too many redirects");
                continue;
            }
            Res res = new Res();
            res.code = code;
            res.url = url;
            // Status 400 and above read the error stream, which can be null; the body then stays
            // empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[16384];
                int r;
                while ((r = is.read(buf)) > 0) {
                    bo.write(buf, 0, r);
                    // The check runs after each chunk, so the body can exceed 8,000,000 bytes by
                    // up to one 16384-byte buffer before reading stops.
                    if (bo.size() > 8_000_000) break; // safety cap
                }
                is.close();
            }
            // Decoded as UTF-8 whatever charset the response declares.
            res.body = bo.toString("UTF-8");
            c.disconnect();
            return res;
        }
    }

    /** Same scheme and host: only then do cookies and extra headers go along on a redirect. */
    static boolean sameOrigin(URL a, URL b) {
        return a.getProtocol().equals(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost());
    }

    Res get(String path) throws Exception {
        Map<String, String> h = new HashMap<>();
        h.put("Accept", "text/html,application/json;q=0.9,*/*;q=0.8");
        // Anything starting with "http" passes through unchanged; everything else is appended to
        // base, so paths must start with '/'.
        return request(path.startsWith("http") ? path : base + path, "GET", null, h);
    }

    static boolean hasLoginForm(String html) {
        // Null-safe; true when an input named _password appears anywhere in the page.
        return html != null && PW_FIELD.matcher(html).find();
    }

    static String loginForm(String html) {
        // Returns the first form in page order that contains the password field, or null when none
        // does.
        Matcher m = FORM.matcher(html);
        while (m.find())
            if (PW_FIELD.matcher(m.group()).find()) return m.group();
        return null;
    }

    private static String attr(String tag, String name) {
        // Only quoted values are found; an unquoted value yields null. The pattern is built on
        // each call because the attribute name is part of it.
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) return null;
        // Group 1 holds a double-quoted value, group 2 a single-quoted one; after a match exactly
        // one of them is set.
        String v = m.group(1) != null ? m.group(1) : m.group(2);
        // Only these three entities are unescaped, e.g. "a&amp;b" becomes "a&b".
        return v.replace("&amp;", "&").replace("&quot;", "\"").replace("&#039;", "'");
    }

    /** The redirect URL of a meta http-equiv refresh, if any. */
    static String metaRefresh(String html) {
        // Only the first refresh meta tag on the page is used.
        Matcher m = Pattern.compile("<meta[^>]+http-equiv=[\"']?refresh[\"']?[^>]*>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (!m.find()) return null;
        String content = attr(m.group(), "content");
        if (content == null) return null;
        // For content "0; url='/iserv/app'" the match yields "'/iserv/app'" and the quote
        // stripping leaves "/iserv/app"; content without url= gives null.
        Matcher u = Pattern.compile("url=(.+)$", Pattern.CASE_INSENSITIVE).matcher(content.trim());
        return u.find() ? u.group(1).trim().replaceAll("^['\"]|['\"]$", "") : null;
    }

    /** Best-effort text of an error element on the login page. */
    static String errorText(String html) {
        // The backreference \1 makes the closing tag name match the opening one; matching is
        // non-greedy, so a nested element with the same tag ends the match early.
        Matcher m = Pattern.compile(
                "<(div|p|span)[^>]*class=\"[^\"]*(alert-danger|alert-error|text-danger|error|invalid-feedback)[^\"]*\"[^>]*>([\\s\\S]*?)</\\1>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        while (m.find()) {
            // Inner tags become spaces, and &nbsp; and runs of whitespace collapse to single
            // spaces.
            String t = m.group(3).replaceAll("<[^>]+>", " ").replaceAll("&nbsp;", " ")
                    .replaceAll("\\s+", " ").trim();
            // Empty texts and texts of 200 or more characters are skipped in favour of the next
            // match; with none left the result is "" rather than null.
            if (!t.isEmpty() && t.length() < 200) return t;
        }
        return "";
    }

    /**
     * Result of login: ok is true only with code "ok"; the other codes are noform, twofactor,
     * rejected, session and network, and message carries text only for rejected and network.
     */
    static final class Login { boolean ok; String code = ""; String message = ""; }

    /**
     * Never throws: any exception, including one from URL parsing, ends in code "network".
     */
    Login login(String user, String pass) {
        Login out = new Login();
        try {
            // start at /iserv/; without a login form the session is already valid
            Res page = get("/iserv/");
            // The URL test catches a redirect into /iserv/auth/ whose page lacks the password
            // field; only a page with neither counts as already logged in.
            if (!hasLoginForm(page.body) && !page.url.contains("/iserv/auth/")) {
                out.ok = true;
                out.code = "ok";
                return out;
            }
            String form = loginForm(page.body);
            // The page had a password field or sat under /iserv/auth/, but no single form contains
            // the field.
            if (form == null) {
                out.code = "noform";
                return out;
            }
            // hidden/text inputs of the form, plus the credentials
            StringBuilder body = new StringBuilder();
            Matcher im = Pattern.compile("<input\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(form);
            while (im.find()) {
                String tag = im.group();
                String name = attr(tag, "name");
                // Credential fields are skipped here and appended once at the end with the
                // caller's values.
                if (name == null || name.equals("_username") || name.equals("_password")) continue;
                String type = attr(tag, "type");
                // An input without a type attribute is treated as text, as HTML does.
                if (type == null) type = "text"; else type = type.toLowerCase();
                // Unchecked checkboxes and radios are left out; "checked" is found by a plain
                // substring test on the whole tag.
                if ((type.equals("checkbox") || type.equals("radio"))
                        && !tag.toLowerCase().contains("checked")) continue;
                // Buttons add nothing because no button is pressed.
                if (type.equals("submit") || type.equals("button") || type.equals("image")) continue;
                String vStr = attr(tag, "value");
                // <input type="hidden" name="t" value="a&amp;b"> adds "t=a%26b&": attr unescapes
                // the value to "a&b" and URLEncoder encodes '&' as %26.
                body.append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(vStr != null ? vStr : "", "UTF-8")).append('&');
            }
            // The credentials come last, so the body never ends with a stray '&'.
            body.append("_username=").append(URLEncoder.encode(user, "UTF-8"))
                    .append("&_password=").append(URLEncoder.encode(pass, "UTF-8"));

            // Post the form to its action
            Matcher fa = Pattern.compile("<form\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(form);
            String action = fa.find() ? attr(fa.group(), "action") : null;
            // A missing or empty action posts back to the URL the form was loaded from; a relative
            // one resolves against that URL.
            String postTo = (action != null && !action.isEmpty())
                    ? new URL(new URL(page.url), action).toString() : page.url;
            Map<String, String> h = new HashMap<>();
            h.put("Content-Type", "application/x-www-form-urlencoded");
            h.put("Origin", base);
            h.put("Referer", page.url);
            // These headers reach only the first hop and 307/308 redirects on the same scheme and
            // host; request drops them on other redirects.
            Res res = request(postTo, "POST", body.toString(), h);

            // Follow meta-refresh pages (max 5 hops)
            for (int i = 0; i < 5; i++) {
                // At most five refresh hops are followed, each target resolved against the URL of
                // the page that named it.
                String refresh = metaRefresh(res.body);
                if (refresh == null) break;
                res = request(new URL(new URL(res.url), refresh).toString(), "GET", null, null);
            }
            // Checked before the login-form test, so a two-factor page that also has a password
            // field reports twofactor.
            if (res.url.contains("/twofactor") || res.body.contains("two_factor_login_form")) {
                out.code = "twofactor";
                return out;
            }
            // wrong credentials -> re-rendered login form
            if (hasLoginForm(res.body)) {
                out.code = "rejected";
                out.message = errorText(res.body);
                return out;
            }
            // check that the session actually works, following up to 3 auth steps
            Res verify = get("/iserv/");
            // Each pass follows the auth page's meta refresh if it has one, otherwise requests
            // /iserv/ again; after three passes the last response is judged as it is.
            for (int i = 0; i < 3 && verify.url.contains("/iserv/auth/auth"); i++) {
                String r = metaRefresh(verify.body);
                verify = r != null ? request(new URL(new URL(verify.url), r).toString(), "GET", null, null)
                        : get("/iserv/");
            }
            // If the login form is in the body, failed.
            if (hasLoginForm(verify.body)) {
                out.code = "session";
                return out;
            }
            out.ok = true;
            out.code = "ok";
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            out.code = "network";
            out.message = String.valueOf(e.getMessage());
        }
        return out;
    }
}
