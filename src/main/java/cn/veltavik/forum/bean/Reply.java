/*
 * Public fields only; every value is a string except dateline, which is a long.
 */
package cn.veltavik.forum.bean;

/**
 * One of my replies; dateline is in seconds.
 */
public class Reply {
    public String forum_id;
    public String forum_name;
    public String subject;
    public String author;
    public String message;
    public String summary;
    public String tid;
    public String replies;
    public String cover;
    public String pid;
    public String page;
    public long dateline;
}
