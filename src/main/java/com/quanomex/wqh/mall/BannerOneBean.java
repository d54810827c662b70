/*
 * Holds a single-banner response; CharitiesActivity displays result.content as an image.
 */
package com.quanomex.wqh.mall;

public class BannerOneBean {
	public int state;
	public String msg;
	public Result result;

	public class Result {
		public int id;
		public String name;
		public String content;
		public int type;
		public int type_id;
		public int status;
		public String created_at;
		public String updated_at;
	}
}
