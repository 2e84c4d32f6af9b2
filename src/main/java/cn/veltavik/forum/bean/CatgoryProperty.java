/*
 * Plain holder of two public strings, filter_id and name.
 */
package cn.veltavik.forum.bean;

public class CatgoryProperty {
    public String filter_id;
    public String name;
}
