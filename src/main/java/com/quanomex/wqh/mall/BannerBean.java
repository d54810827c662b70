/*
 * Holds a banner list response: a state code, a message and a list of Result entries, each with an
 * optional nested Info record.
 */
package com.quanomex.wqh.mall;

import java.util.List;

public class BannerBean {
	public int state;
	public String msg;
	public List<Result> result;

	public class Result {
		public int id;
		public String name;
		/**
		 * BannerAdapter loads this value as the banner's image.
		 */
		public String content;
		public int type;
		public int type_id;
		public int status;
		public String created_at;
		public String updated_at;

		public Info info;

	}

	public class Info {

		public int id;
		public int category_id;
		public int user_id;
		public String title;
		public String content;
		public String status;
		public String pic;
		public String source;
		public String created_at;
		public String updated_at;
	}
}
