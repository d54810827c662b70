/*
 * Plain holder for a user lookup response: a state code, a message and one Result with profile
 * fields such as avatar, name and auth status.
 */
package com.quanomex.wqh.chat.ui;

public class ChatUserBean {

	public int state;
	public Result result;
	public String msg;


	public class Result {

		public int user_id;
		public String phone;
		public String avatar;
		public String name;
		public int sex;
		public String area;
		public String company;
		public String job;
		public String industry;
		public String club;
		public int status;
		public String auth_status;
		public String company_auth_status;
		public String created_at;
		public String updated_at;
	}
}
