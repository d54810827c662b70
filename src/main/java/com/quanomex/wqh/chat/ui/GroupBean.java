/*
 * Plain holder for a JSON group-list reply: a state code, a message, and a list of Group records
 * with public fields.
 */
package com.quanomex.wqh.chat.ui;

import java.util.List;

public class GroupBean {

	public int state;
	public String msg;
	public List<Group> result;

	public class Group {
		public int gid;
		public int user_id;
		public String status;
		public String group_id;
		public String created_at;
		public String update_at;
		public String name;

	}

}
