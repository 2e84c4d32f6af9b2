/*
 * Shared app-wide strings: the server host, the salt URLUtil appends before hashing, the
 * preference keys SSSCApplication uses for the saved user, and a notification identifier.
 */
package cn.veltavik.forum.utils;

public class Constant {
    public static String HOST = "";
    /**
     * Public and not final, so it can be reassigned at runtime, and every later signed URL changes
     * with it.
     */
    public static String SALT = "YOUR_SALT";
    public static String USER_NAME = "USER_NAME";
    public static String USER_UID = "USER_UID";
    public static String USER_PWD = "USER_PWD";
    public static String USER_COOKIE = "USER_COOKIE";
    public static String FORUM_CACHE = "FORUM_JSON";
    public static String USER_AVATAR = "USER_AVATAR";
    public static String NOTIFICATION = "cn.veltavik.forum.notification";
}
