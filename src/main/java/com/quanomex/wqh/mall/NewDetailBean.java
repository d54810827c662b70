/*
 * Holds the article-detail response: state, message and one article in result, with field names
 * that mirror the response keys.
 */
package com.quanomex.wqh.mall;

public class NewDetailBean {

	public String msg;

	public Result result;
	public int state;

	public class Result {
		public String content;
		public int id;
		public int category_id;
		public String title;
		public int status;
		public String created_at;
		public String updated_at;
		public int user_id;
		public String pic;
		public String source;
	}
}
