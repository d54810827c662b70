package com.quanomex.wqh.chat;

import java.io.Serializable;

/**
 * A user's profile as /user/infolist returns it (read with Gson); count holds the phone number,
 * which is the chat user name. status is "1" verified, "0" not yet checked.
 */
public class ChatUserInfoBean implements Serializable {
	/**
	 * Fixed, so a serialized profile reads back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String avatar;
	private String name;
	private int sex;
	private String count;
	private String area;
	private String company;
	private String job;
	private String club;
	private String status;
	private String bang;

	public String getAvatar() {
		return avatar;
	}

	public String getName() {
		return name;
	}

	public int getSex() {
		return sex;
	}

	public String getCount() {
		return count;
	}

	/**
	 * The only field a caller can change after Gson has filled the bean.
	 */
	public void setCount(String count) {
		this.count = count;
	}

	public String getArea() {
		return area;
	}

	public String getCompany() {
		return company;
	}

	public String getJob() {
		return job;
	}

	public String getClub() {
		return club;
	}

	public String getStatus() {
		return status;
	}

	public String getBang() {
		return bang;
	}
}
