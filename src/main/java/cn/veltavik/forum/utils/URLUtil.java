/*
 * Builds signed request URLs. The query pairs are sorted, URL-encoded and joined with no
 * separators onto the base URL, then Constant.SALT is appended and the whole string is lowercased,
 * hashed with MD5 and added as a hex token parameter. Two overloads take an array or a list, and
 * getMD5 hashes a plain string the same way but without salt or lowercasing.
 */
package cn.veltavik.forum.utils;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class URLUtil {

    /**
     * Each param must be "key=value": splitting at the first "=" keeps any later "=" in the value,
     * and an entry with no "=" fails. Example: base u with params {"b=2", "a=x y"} hashes
     * "ua=x+yb=2" plus the salt, lowercased, and returns "u?b=2&a=x+y&token=<hex>". The query
     * keeps the array's order, while the hash uses the sorted copy.
     */
    public static String getMD5Url(String url_without_params, String[] params) {

        String url = "";
        url += url_without_params;

        List<String> params_s = new ArrayList<String>();
        // A null array is treated as empty, which gives just base?token=hash.
        if (params == null)
            params = new String[]{};
        for (String p : params)
            params_s.add(p);

        Collections.sort(params_s);

        for (String p : params_s) {
            String[] params_per = p.split("=", 2);
            url += params_per[0] + "=" + URLEncoder.encode(params_per[1]);
        }
        url += Constant.SALT;

        byte[] buf = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            buf = md.digest(url.toLowerCase().getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringBuffer hex = new StringBuffer("");
        // Each byte becomes two lowercase hex digits: -1 is shifted to 255 and gives "ff", and 10
        // gets a leading zero and gives "0a", so the token is always 32 characters.
        for (int offset = 0; offset < buf.length; offset++) {
            int i = buf[offset];
            if (i < 0)
                i += 256;
            if (i < 16)
                hex.append("0");
            hex.append(Integer.toHexString(i));
        }


        url = url_without_params + "?";
        if (params_s.size() != 0) {
            for (String p : params) {
                String[] params_per = p.split("=", 2);
                p = params_per[0] + "=" + URLEncoder.encode(params_per[1]);
                url += p + "&";
            }
        }
        url += "token=" + hex.toString();

        return url;
    }


    /**
     * Signs the same way as the array form, but sorts the caller's list in place, so the list
     * stays reordered afterwards and the query follows the sorted order. The list must not be
     * null.
     */
    public static String getMD5Url(String url_without_params, List<String> params_s) {

        String url = "";
        url += url_without_params;

        Collections.sort(params_s);

        for (String p : params_s) {
            String[] params_per = p.split("=", 2);
            url += params_per[0] + "=" + URLEncoder.encode(params_per[1]);
        }
        url += Constant.SALT;

        byte[] buf = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            buf = md.digest(url.toLowerCase().getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringBuffer hex = new StringBuffer("");
        for (int offset = 0; offset < buf.length; offset++) {
            int i = buf[offset];
            if (i < 0)
                i += 256;
            if (i < 16)
                hex.append("0");
            hex.append(Integer.toHexString(i));
        }


        url = url_without_params + "?";
        if (params_s.size() != 0) {
            for (String p : params_s) {
                String[] params_per = p.split("=", 2);
                p = params_per[0] + "=" + URLEncoder.encode(params_per[1]);
                url += p + "&";
            }
        }
        url += "token=" + hex.toString();

        return url;
    }


    /**
     * Hashes the string's bytes in the platform default charset, with no salt or lowercasing, and
     * returns 32 lowercase hex digits formatted as in the URL builders.
     */
    public static String getMD5(String url) {

        byte[] buf = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            buf = md.digest(url.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringBuffer hex = new StringBuffer("");
        for (int offset = 0; offset < buf.length; offset++) {
            int i = buf[offset];
            if (i < 0)
                i += 256;
            if (i < 16)
                hex.append("0");
            hex.append(Integer.toHexString(i));
        }

        return hex.toString();
    }
}
