/*
 * Public fields for one conversation plus a getter for last_sent_time; every value, including
 * status, is kept as a string.
 */
package cn.veltavik.forum.bean;

/**
 * One conversation of the message list; status "1" means unread.
 */
public class MsgBean {
    public String sid;
    public String uid;
    public String username;
    public String avatar;
    public String last_message;
    public String status;
    /** yyyy-MM-dd HH:mm:ss */
    public String last_sent_time;

    public String getLast_sent_time() {
        return last_sent_time;
    }
}
