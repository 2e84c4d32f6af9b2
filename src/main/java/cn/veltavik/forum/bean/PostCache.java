/*
 * Public fields, with setters for fid, value and time and a getter for value; id has only its
 * public field.
 */
package cn.veltavik.forum.bean;

/**
 * The last thread list text of a board (stored with FinalDb).
 */
public class PostCache {
    public int id;
    public long fid;
    public String value;
    public long time;

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
