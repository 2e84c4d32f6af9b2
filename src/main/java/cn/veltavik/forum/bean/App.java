/*
 * Plain holder for one app entry: name, icon int, URL.
 */
package cn.veltavik.forum.bean;

public class App {
	public String name;
	public int icon;
	public String url;
}
