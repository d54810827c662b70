/*
 * Holds a CCTV list response: a state code, a message and the list of items with picture, name and
 * update time.
 */
package com.quanomex.wqh.mall;

import java.util.List;

public class CCTVBean {

	public int state;
	public String msg;
	public List<Result> result;

	public class Result {
		public int id;
		public String name;
		public String pic;
		public String content;
		public String created_at;
		public String updated_at;
	}

}
