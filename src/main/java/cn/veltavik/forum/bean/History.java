/*
 * Public fields only: ids, a name, an open count and a tid.
 */
package cn.veltavik.forum.bean;

/**
 * A visited board and how often it was opened (stored with FinalDb).
 */
public class History {
    public int id;
    public int fid;
    public String name;
    public int count;
    public long tid;
}
