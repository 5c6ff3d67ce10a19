/*
 * Sends form-encoded requests with HttpURLConnection and returns the response body as text. The
 * three public overrides differ only in where the encoded pairs go: into the POST body for
 * sendPost and sendPnsRequest, or into the query string for sendGetRequest. All three funnel into
 * send, which opens the connection, writes a body when one is given, reads the stream that matches
 * the status code, and disconnects. Exceptions inside send are logged and become an empty string,
 * so a caller cannot tell a failure from an empty reply.
 */
package net.torrevex.partner.ap.sthithi.connection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.torrevex.partner.ap.util.TorrevexLog;

import org.apache.http.NameValuePair;

/**
 * Form-encoded HTTP calls to the account server. Every method answers the response body, or "" on any failure.
 */
public class TorrevexHttpConnection extends DataConnection {

    /**
     * Logged by concatenating it straight onto the exception message, with no separator in
     * between.
     */
    private static final String TAG = "TorrevexHttpConnection";

    @Override
    public String sendPost(String url, ArrayList<NameValuePair> name_val_p) {
        // A null list encodes to "", which is not null, so the request is still a POST with an
        // empty body of length 0.
        return send("POST", url, encode(name_val_p));
    }

    @Override
    public String sendGetRequest(String url, ArrayList<NameValuePair> nameValuePairs) {
        String query = encode(nameValuePairs);
        if (query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        // A null body means no output stream and no Content-Type header are set up.
        return send("GET", url, null);
    }

    @Override
    public String sendPnsRequest(String url, ArrayList<NameValuePair> name_val_p) {
        // Same wire format as sendPost.
        return send("POST", url, encode(name_val_p));
    }

    private String encode(ArrayList<NameValuePair> pairs) {
        StringBuilder body = new StringBuilder();
        if (pairs == null) {
            return "";
        }
        try {
            for (NameValuePair pair : pairs) {
                // Puts the '&' before every pair except the first.
                if (body.length() > 0) {
                    body.append('&');
                }
                // Both name and value are UTF-8 percent-encoded, with spaces turned into '+', and
                // a null value becomes empty; for example, the name "a b" with a null value gives
                // "a+b=".
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // When the exception is caught, whatever had been built so far is returned.
            TorrevexLog.i(TAG + e.getMessage());
        }
        return body.toString();
    }

    private String send(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The limits are 10 s to connect and 30 s per read; a timeout throws and ends in "".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if (body != null) {
                // Converting to bytes first makes the fixed length the byte count rather than the
                // char count, which matters for non-ASCII text; the fixed length must be set
                // before getOutputStream is called.
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // A status of 400 or higher is read from the error stream, so the server's error body
            // comes back like a normal reply; getErrorStream may give null, which yields "".
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns -1; the buffer has non-zero length, so read does not return
            // 0 before the end.
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return answer.toString("UTF-8");
        } catch (Exception e) {
            // Any exception, such as a malformed URL, a timeout or an IO error, is logged and
            // answered with "".
            TorrevexLog.i(TAG + e.getMessage());
            return "";
        } finally {
            if (connection != null) {
                // Runs on every path out of the try, including the early return for a null stream.
                connection.disconnect();
            }
        }
    }
}
