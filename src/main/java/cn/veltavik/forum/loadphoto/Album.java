/*
 * Holds three strings for an album: cover URL, name and count.
 */
package cn.veltavik.forum.loadphoto;

public class Album {

	public Album() {
		super();
	}

	/**
	 * 专辑封面URL
	 */
	public String mCoverUrl;

	/**
	 * 专辑名
	 */
	public String mName;

	/**
	 * 图片数量
	 */
	public String mNum;

}
