/*
 * Plain holder of an int id and the string titile, with getters and a setter for titile.
 */
package cn.veltavik.forum.bean;

/**
 * A saved phrase (stored with FinalDb).
 */
public class Common {
    public int id;
    public String titile;

    public int getId() {
        return id;
    }

    public String getTitile() {
        return titile;
    }

    public void setTitile(String titile) {
        this.titile = titile;
    }
}
