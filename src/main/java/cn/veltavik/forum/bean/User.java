/*
 * Holds a user's name, pwd, cookie and avatar as strings, plus a numeric uid.
 */
package cn.veltavik.forum.bean;

public class User {

    public String username = "";
    public String pwd = "";
    public long uid = 0;
    public String cookie = "";
    public String avatar = "";
}
