/*
 * Holds one saved thread: the same thread fields as Post, plus the id and name of its forum.
 * Collect does not extend Post, so values pass between the two only by copying each field. Every
 * field is public and has a plain setter, but only the two forum fields also have getters.
 */
package cn.veltavik.forum.bean;

public class Collect {

	/**
	 * forum_id and forum_name are the only fields without an initializer, so they stay null until
	 * set.
	 */
	public String forum_id;
	public String forum_name;
	/**
	 * Numbers start at 0 and text at "", so any field left unset reads as 0 or "" rather than
	 * null.
	 */
	public long tid = 0;
	public int typeid = 0;
	public long authorid = 0;
	public String author = "";
	public String subject = "";
	public long dateline = 0;
	public long lastpost = 0;
	public String lastpoter = "";
	public int views = 0;
	public int replies = 0;
	public int displayorder = 0;
	public int heighlight = 0;
	public int digest = 0;
	public int sc_isproduct = 0;
	public int cover = 0;

	/**
	 * Setters only assign; there is no range or null check, so a setter given null leaves that
	 * field null.
	 */
	public void setTid(long tid) {
		this.tid = tid;
	}

	public String getForum_id() {
		return forum_id;
	}

	public void setForum_id(String forum_id) {
		this.forum_id = forum_id;
	}

	public String getForum_name() {
		return forum_name;
	}

	public void setForum_name(String forum_name) {
		this.forum_name = forum_name;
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
