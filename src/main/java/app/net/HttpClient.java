/*
 * Sends a JSON object to a URL as the form field "json" and parses the reply as a JSON object,
 * blocking the calling thread. postJson builds the body, optionally gzip-compressing and
 * Base64-encoding it through compressAndEncode. It posts the body with 20-second connect and read
 * timeouts, unwraps a gzip reply and reads the text with readStream. Any exception, a status other
 * than 200 or an empty reply leaves the result null.
 */
package app.net;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Blocking JSON-over-form-POST client: callers run it off the UI thread and retry on null.
 */
public class HttpClient {

    /** Same as postJson(false, url, json). */
    public static JSONObject post(String url, JSONObject json) {
        return postJson(false, url, json);
    }

    /**
     * Reads the whole stream as text in the platform charset and always closes it; a read error is
     * swallowed and the lines read so far are returned.
     */
    public static String readStream(InputStream in) {

        BufferedReader inputBuffer = new BufferedReader(new InputStreamReader(
                in), 4096);
        String inputStr;

        StringBuilder responseBuffer = new StringBuilder();
        try {
            // readLine drops each line ending and a "\n" is added back, so "a\r\nb" comes out as
            // "a\nb\n".
            while ((inputStr = inputBuffer.readLine()) != null)
                responseBuffer.append(inputStr + "\n");
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        return responseBuffer.toString();
    }

    public static JSONObject postJson(boolean isEncryptJson, String url, JSONObject json) {
        JSONObject result = null;
        try {
            String actual = "json=" + (isEncryptJson ? compressAndEncode(
                    json.toString()) : json.toString());
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length counts characters, which matches the bytes sent because writeBytes writes
            // one byte per character (its low eight bits).
            conn.setRequestProperty("Content-Length", "" + Integer.toString(actual.length()));
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(actual);
            wr.flush();
            wr.close();
            conn.connect();
            // Only 200 parses a body; any other status returns null without reading it.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream stream;
                // The header value is compared without regard to case; any encoding other than
                // gzip is read as plain text.
                if (conn.getHeaderField("Content-Encoding") != null && conn.getHeaderField("Content-Encoding")
                        .equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(conn.getInputStream());
                } else {
                    stream = conn.getInputStream();
                }
                if (stream != null) {
                    String responseFromHttp = readStream(stream);
                    stream.close();
                    if (responseFromHttp != null && responseFromHttp.length() > 0) {
                        result = new JSONObject(responseFromHttp);
                    }
                }
            }
            conn.disconnect();
        } catch (Exception e) {
        }

        return result;
    }

    public static String compressAndEncode(String data) throws IOException {
        // Null or empty data comes back unchanged, without being compressed or encoded.
        if (data == null || data.length() == 0) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data.getBytes());
        gzip.close();
        // Base64.DEFAULT breaks the encoded text into lines, so the result can hold newlines.
        data = new String(Base64.encode(out.toByteArray(), Base64.DEFAULT));
        return data;
    }
}
