/*
 * Holds a CCTV detail response; result.content is the address the detail screen loads.
 */
package com.quanomex.wqh.mall;

public class CCTVDetailBean {

	public int state;
	public String msg;
	public Result result;

	public class Result {

		public int id;
		public String name;
		public String pic;
		public String content;
		public int status;
		public String Created_at;
		public String updated_at;

	}

}
