/*
 * Plain holder for a friend list response: state, message and a list of Friend profiles. Friend
 * has no company field and stores auth_status as an int.
 */
package com.quanomex.wqh.chat.ui;

import java.util.List;

public class FriendBean {

	public int state;
	public String msg;
	public List<Friend> result;

	public class Friend {

		public int user_id;
		public String phone;
		public String avatar;
		public String name;
		public int sex;
		public String area;
		public String job;
		public String industry;
		public String club;
		public int status;
		public int auth_status;
		public String company_auth_status;
		public String created_at;
		public String updated_at;
	}
}
