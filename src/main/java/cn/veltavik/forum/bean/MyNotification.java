/*
 * Plain holder of five public strings for one notification.
 */
package cn.veltavik.forum.bean;

public class MyNotification {
    public String message;
    public String created_time;
    public String type;
    public String img_url;
    public String url;
}
