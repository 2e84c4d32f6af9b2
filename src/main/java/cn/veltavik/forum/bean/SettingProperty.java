/*
 * Pairs a username with a uid, both held as strings.
 */
package cn.veltavik.forum.bean;

public class SettingProperty {

    public String username;
    public String uid;
}
