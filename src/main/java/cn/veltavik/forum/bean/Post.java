/*
 * Holds one thread's list data as public fields: ids, author, subject, two long time values, view
 * and reply counts and several int flags. Each field has a setter that only assigns it, and
 * readers take the public fields directly.
 */
package cn.veltavik.forum.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding or removing a
 * field changes it, and a Post serialized before such a change will no longer deserialize.
 */
@SuppressWarnings("serial")
public class Post implements Serializable {

	/**
	 * Every field starts at 0 or "", so a Post built partly through setters never has a null
	 * subject, author or lastpoter unless null is set.
	 */
	public long tid = 0;
	public int typeid = 0;
	public long authorid = 0;
	public String author = "";
	public String subject = "";
	public long dateline = 0;
	public long lastpost = 0;//长整
	public String lastpoter = "";
	public int views = 0;
	public int replies = 0;
	public int displayorder = 0;
	public int heighlight = 0;
	public int digest = 0;
	public int sc_isproduct = 0;
	public int cover = 0;

	/**
	 * No setter validates its input; negative counts or ids are stored as given.
	 */
	public void setTid(long tid) {
		this.tid = tid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public void setAuthorid(long authorid) {
		this.authorid = authorid;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Writes dateline.
	 */
	public void setDetaline(long dateline) {
		this.dateline = dateline;
	}

	public void setLastpost(long lastpost) {
		this.lastpost = lastpost;
	}

	public void setLastpoter(String lastpoter) {
		this.lastpoter = lastpoter;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public void setDisplayorder(int displayorder) {
		this.displayorder = displayorder;
	}

	public void setHeighlight(int heighlight) {
		this.heighlight = heighlight;
	}

	public void setDigest(int digest) {
		this.digest = digest;
	}

	public void setSc_isproduct(int sc_isproduct) {
		this.sc_isproduct = sc_isproduct;
	}

	public void setCover(int cover) {
		this.cover = cover;
	}
}
