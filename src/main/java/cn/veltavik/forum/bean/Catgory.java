/*
 * Plain holder of two public strings, cid and name.
 */
package cn.veltavik.forum.bean;

public class Catgory {
    public String cid;
    public String name;
}
