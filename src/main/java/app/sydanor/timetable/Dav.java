/*
 * Sends one authenticated HTTP/1.1 request per call over a new TLS socket to port 443 and returns
 * the status code and the decoded body. request and propfind follow the same steps: build the
 * Basic credentials, open the socket, handshake, check the host name, write a hand-built head and
 * body, then read until end of stream or a size cap. Both pass the raw reply to parse, which
 * splits the head from the body, reads the status code and undoes chunked transfer encoding
 * through dechunk. No fields exist, so calls share no state.
 */
package app.sydanor.timetable;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

/**
 * Minimal authenticated WebDAV over a direct TLS socket. Speaks raw HTTP/1.1
 * with the exact method and path given, one connection per call.
 * TLS and certificate hostname verification come from the system stack.
 */
final class Dav {

    /**
     * The private constructor leaves the class as a holder of static methods only.
     */
    private Dav() {}

    /** Issue a request and read the whole reply. Closes the connection.
     *  {@code headers} are sent verbatim after the fixed headers. */
    static Result request(String host, String method, String path,
                          String user, String password,
                          Map<String, String> headers, byte[] body) throws Exception {
        // The Basic token is "user:password" in UTF-8, encoded as Base64; NO_WRAP keeps it free of
        // line breaks so it stays one header line.
        String auth = Base64.encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // A null body is sent as zero bytes, so Content-Length becomes 0 and the write below needs
        // no null check.
        byte[] payload = body == null ? new byte[0] : body;

        // try-with-resources closes the socket on every exit, including thrown exceptions.
        try (SSLSocket sock = (SSLSocket)
                HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, 443)) {
            // A read that waits 60 seconds with no data throws SocketTimeoutException rather than
            // blocking forever.
            sock.setSoTimeout(60_000);
            // The socket factory does no host-name check of its own, so the session from this
            // handshake is checked explicitly against the host on the next lines.
            sock.startHandshake();
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            if (!verifier.verify(host, sock.getSession()))
                throw new SecurityException("Certificate does not match " + host);

            // Connection: close asks the server to drop the connection after replying; the read
            // loop relies on that end of stream to know the reply is complete.
            StringBuilder head = new StringBuilder()
                    .append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(host).append("\r\n")
                    .append("Authorization: Basic ").append(auth).append("\r\n")
                    .append("Content-Length: ").append(payload.length).append("\r\n")
                    .append("User-Agent: Sydanor\r\n")
                    .append("Connection: close\r\n");
            // A null map adds nothing; entries are written in the map's iteration order.
            if (headers != null)
                for (Map.Entry<String, String> h : headers.entrySet())
                    head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            // The empty line ends the head; the payload bytes follow directly.
            head.append("\r\n");

            OutputStream out = sock.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.flush();

            InputStream in = sock.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            int n;
            // read returns -1 at end of stream, which ends the loop once the server closes the
            // connection.
            while ((n = in.read(tmp)) > 0) {
                buf.write(tmp, 0, n);
                // After more than 20,000,000 bytes the loop stops, and parse gets a truncated
                // reply.
                if (buf.size() > 20_000_000) break;   // safety cap
            }
            return parse(buf.toByteArray());
        }
    }

    /** PROPFIND Depth:1 with a fixed property set, for collection listing. */
    static Result propfind(String host, String path, String user, String password)
            throws Exception {
        String auth = Base64.encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The XML asks for five properties of each member: display name, content length,
        // last-modified time, resource type and content type.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<d:propfind xmlns:d=\"DAV:\"><d:prop>"
                + "<d:displayname/><d:getcontentlength/><d:getlastmodified/>"
                + "<d:resourcetype/><d:getcontenttype/>"
                + "</d:prop></d:propfind>").getBytes(StandardCharsets.UTF_8);

        try (SSLSocket sock = (SSLSocket)
                HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, 443)) {
            // The read timeout here is 20 seconds, shorter than request's 60.
            sock.setSoTimeout(20_000);
            sock.startHandshake();
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            if (!verifier.verify(host, sock.getSession()))
                throw new SecurityException("Certificate does not match " + host);

            // Depth: 1 limits the reply to the collection itself and its direct members.
            String head = "PROPFIND " + path + " HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "Authorization: Basic " + auth + "\r\n"
                    + "Depth: 1\r\n"
                    + "Content-Type: application/xml; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "User-Agent: Sydanor\r\n"
                    + "Connection: close\r\n\r\n";

            OutputStream out = sock.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();

            InputStream in = sock.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            int n;
            while ((n = in.read(tmp)) > 0) {
                buf.write(tmp, 0, n);
                if (buf.size() > 20_000_000) break;
            }
            return parse(buf.toByteArray());
        }
    }

    /**
     * Holder for a reply: status is 0 when no status could be read, and body is the body bytes
     * decoded as UTF-8.
     */
    static final class Result {
        int status;
        String body;
    }

    private static Result parse(byte[] raw) {
        // ISO-8859-1 maps each byte to exactly one char, so an index in all equals the same byte
        // offset in raw; that lets sep + 4 slice raw directly.
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        int sep = all.indexOf("\r\n\r\n");
        Result r = new Result();
        // Without a blank line the reply is empty or ends inside the head, so status 0 and an
        // empty body are returned.
        if (sep < 0) { r.status = 0; r.body = ""; return r; }
        String hdr = all.substring(0, sep);
        // A status line "HTTP/1.1 207 Multi-Status" splits into ["HTTP/1.1", "207",
        // "Multi-Status"], so status becomes 207.
        String[] first = hdr.split("\r\n")[0].split(" ");
        r.status = first.length > 1 ? Integer.parseInt(first[1]) : 0;
        // The match is a case-insensitive substring search over the whole head; a body with any
        // other encoding is passed through unchanged.
        boolean chunked = hdr.toLowerCase().contains("transfer-encoding: chunked");
        // sep + 4 skips the CRLF CRLF that ends the head.
        byte[] rawBody = Arrays.copyOfRange(raw, sep + 4, raw.length);
        byte[] body = chunked ? dechunk(rawBody) : rawBody;
        r.body = new String(body, StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Each chunk is a hex size line ending in CRLF, then that many bytes, then CRLF. For
     * "5\r\nhello\r\n0\r\n\r\n" the size line ends at index 1, bytes 3 to 7 ("hello") are copied,
     * idx moves to 10, and the size "0" there ends the loop.
     */
    private static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int idx = 0;
        while (idx < in.length) {
            int lineEnd = idx;                       // read the chunk-size line
            while (lineEnd + 1 < in.length
                    && !(in[lineEnd] == '\r' && in[lineEnd + 1] == '\n'))
                lineEnd++;
            String sizeLine = new String(in, idx, lineEnd - idx,
                    StandardCharsets.ISO_8859_1).split(";")[0].trim();
            int size;
            try { size = Integer.parseInt(sizeLine, 16); }
            catch (NumberFormatException e) { break; }
            // Size 0 marks the last chunk; any trailer headers after it are ignored.
            if (size == 0) break;
            int s = lineEnd + 2;
            // A chunk that claims more bytes than remain is cut to what is left, as happens when
            // the read loop stopped at its cap.
            if (s + size > in.length) size = in.length - s;
            out.write(in, s, size);
            // The extra 2 skips the CRLF that follows the chunk data.
            idx = s + size + 2;
        }
        return out.toByteArray();
    }
}
