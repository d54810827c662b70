package com.quanomex.wqh.bean;

import java.io.Serializable;

/**
 * A circle ("business") post as /business/list and /business/collect send it. content is a String
 * for user posts (type 0 and 1) and a JSON object, read as ClassBean, for a lesson (type 2).
 */
public class CircleBean implements Serializable {
	/**
	 * Fixed, so serialized posts read back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int user_id;
	public int type;
	private String title;
	/**
	 * Gson fills an Object field with a String, or with a map for a JSON object;
	 * AppUtils.string2Json turns such a map's toString back into JSON.
	 */
	public Object content;
	private String name;
	private String avatar;
	private String phone;
	/** 1 when the requesting user has collected the post. */
	private int collect;
	/** Seconds since the epoch. */
	private int updated_at;
	/** Client side only: the lesson parsed from content. */
	private transient ClassBean classBean;

	public int getId() {
		return id;
	}

	public int getUser_id() {
		return user_id;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public Object getContent() {
		return content;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getPhone() {
		return phone;
	}

	public int getCollect() {
		return collect;
	}

	/**
	 * Same value as getCollect.
	 */
	public int isCollect() {
		return collect;
	}

	public void setCollect(int collect) {
		this.collect = collect;
	}

	public int getUpdated_at() {
		return updated_at;
	}

	public ClassBean getClassBean() {
		return classBean;
	}

	public void setClassBean(ClassBean classBean) {
		this.classBean = classBean;
	}
}
