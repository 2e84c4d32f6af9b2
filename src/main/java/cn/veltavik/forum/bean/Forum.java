/*
 * Public fields only, with no logic; sub-boards nest as further Forum arrays.
 */
package cn.veltavik.forum.bean;

/**
 * One board of the forum list; forums holds its sub-boards.
 */
public class Forum {
    public long fid;
    public String name;
    public Forum[] forums;
}
