/*
 * Small HTTP helpers over HttpURLConnection. open applies the host override and the timeouts. read
 * drains and closes a stream. body decodes a response as UTF-8 and disconnects. send writes a POST
 * body and then reads the reply. Every public method catches all exceptions, logs them, and
 * returns "" (null for getCheckPN), so callers see failure only as an empty result.
 */
package cn.veltavik.forum.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetUtil {

    /**
     * In milliseconds; used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /**
     * When Constant.HOST is set, the scheme and host (with port) of url are replaced by it;
     * path and query stay.
     */
    public static String host(String url) {
        if (Constant.HOST.equals("")) {
            return url;
        }
        int s = url.indexOf("://");
        // A url without "://" is returned unchanged.
        if (s < 0) {
            return url;
        }
        int e = s + 3;
        while (e < url.length() && "/?#".indexOf(url.charAt(e)) < 0) {
            e++;
        }
        return Constant.HOST + url.substring(e);
    }

    static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(host(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Stops when read returns -1 at end of stream; the finally block closes the stream
            // even when reading fails.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String body(HttpURLConnection conn) throws Exception {
        try {
            // Always decoded as UTF-8, whatever charset the response declares.
            return new String(read(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static String send(HttpURLConnection conn, String type, byte[] data) throws Exception {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", type);
        // Sends a Content-Length header and streams without buffering; exactly data.length bytes
        // must then be written.
        conn.setFixedLengthStreamingMode(data.length);
        OutputStream out = conn.getOutputStream();
        out.write(data);
        out.close();
        return body(conn);
    }

    public static String getJson(String url, int flag) {
        // flag is not used.
        try {
            return body(open(url));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getLogin(String url, int flag, String cookie) {
        try {
            HttpURLConnection conn = open(url);
            // Takes a name=value string, such as the second value getCheckPN returns; null sends
            // no Cookie header.
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            return body(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Loads the captcha picture; second is the Set-Cookie value up to its first ';'.
     */
    public static Pair<Bitmap, String> getCheckPN(String url) {
        try {
            HttpURLConnection conn = open(url);
            try {
                byte[] data = read(conn.getInputStream());
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // A body that is not a picture gives null, just as a network failure does.
                if (bitmap == null) {
                    return null;
                }
                String cookie = conn.getHeaderField("Set-Cookie");
                // For example, "SID=abc; Path=/" becomes "SID=abc". A value without ';' is kept
                // whole, and a missing header leaves second null.
                if (cookie != null && cookie.indexOf(';') >= 0) {
                    cookie = cookie.substring(0, cookie.indexOf(';'));
                }
                return Pair.create(bitmap, cookie);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String Post(String url, Map<String, String> form) {
        try {
            StringBuilder sb = new StringBuilder();
            // Pairs follow the map's iteration order. For {a: "x y", b: null} the body is
            // "a=x+y&b=", since URLEncoder writes a space as '+' and null becomes empty.
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            return send(open(url), "application/x-www-form-urlencoded; charset=UTF-8",
                    sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the file's bytes as the raw request body.
     */
    public static String upload(String url, String path) {
        try {
            // The whole file is read into memory before anything is sent.
            return send(open(url), "application/octet-stream", read(new FileInputStream(path)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
