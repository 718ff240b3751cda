/*
 * Runs the WebDAV plugin calls against a local server set up once for the class by
 * stubs/dav/start.sh. Each test launches the app, sends davRequest or davList through the host and
 * checks status and body. The three cases are an upload that is read back and listed, a long
 * listing, and a host name the server certificate doesn't cover.
 */
package app.sydanor.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DavTest {

    private final Host host = new Host();

    @BeforeClass
    public static void startApache() throws Exception {
        // The script must exit with 0, or setup fails for every test in the class.
        assertEquals(0, new ProcessBuilder("bash", "stubs/dav/start.sh").inheritIO().start().waitFor());
    }

    /**
     * Starts from the default host and account and lets each given option override its key. For
     * example, password: 'guess' with the same user gives the 401 case.
     */
    private JSONObject dav(String method, String options) throws Exception {
        JSONObject o = new JSONObject("{host: 'localhost', user: 'anna', password: 'secret'}");
        JSONObject given = new JSONObject(options);
        for (java.util.Iterator<String> it = given.keys(); it.hasNext(); ) {
            String key = it.next();
            o.put(key, given.get(key));
        }
        return host.call(method, o);
    }

    @Test
    public void putThenListAndGetTheFile() throws Exception {
        host.launch();
        JSONObject put = dav("davRequest", "{method: 'PUT', path: '/notes.txt', body: 'Homework: p. 42',"
                + " headers: {'Content-Type': 'text/plain'}}").getJSONObject("data");
        // WebDAV answers 201 for a new resource and 204 when one was replaced, so either proves
        // the upload.
        assertTrue(put.getInt("status") == 201 || put.getInt("status") == 204);
        JSONObject got = dav("davRequest", "{method: 'GET', path: '/notes.txt'}").getJSONObject("data");
        assertEquals(200, got.getInt("status"));
        assertEquals("Homework: p. 42", got.getString("body"));
        JSONObject list = dav("davList", "{path: '/'}").getJSONObject("data");
        assertEquals(207, list.getInt("status"));
        assertTrue(list.getString("body").contains("<D:href>/notes.txt</D:href>"));
        // A wrong password resolves with status 401 instead of rejecting.
        assertEquals(401, dav("davList", "{path: '/', password: 'guess'}").getJSONObject("data").getInt("status"));
    }

    @Test
    public void aLongChunkedListingIsDecoded() throws Exception {
        Path files = Paths.get("target/dav/files");
        // 150 files make the PROPFIND answer long. The test checks that it still arrives whole,
        // ending in the closing multistatus tag, and that no CR LF from chunk framing is left in
        // the body.
        for (int i = 0; i < 150; i++) Files.writeString(files.resolve("sheet" + i + ".txt"), "x");
        host.launch();
        String body = dav("davList", "{path: '/'}").getJSONObject("data").getString("body");
        assertTrue(body.contains("<D:href>/sheet149.txt</D:href>"));
        assertTrue(body.trim().endsWith("</D:multistatus>"));
        assertFalse(body.contains("\r\n"));
    }

    @Test
    public void aCertificateForAnotherHostIsRefused() throws Exception {
        host.launch();
        // The same server is reached by IP address. Its certificate doesn't match, so the call
        // fails (success false) with this message.
        JSONObject res = dav("davList", "{host: '127.0.0.1', path: '/'}");
        assertFalse(res.getBoolean("success"));
        assertEquals("Certificate does not match 127.0.0.1", res.getJSONObject("error").getString("message"));
    }
}
