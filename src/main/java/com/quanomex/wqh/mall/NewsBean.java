/*
 * Holds the news-list response: state, message and a list of articles, each with content,
 * identifiers, timestamps and image URLs.
 */
package com.quanomex.wqh.mall;

import java.util.List;

public class NewsBean {

	public String msg;
	public int state;

	public List<Result> result;

	public class Result {
		public String content;
		public int id;
		public int category_id;
		public String title;
		public int status;
		public String create_at;
		public String updated_at;
		public int user_id;
		public String iconurl;
		public String pic;

	}
}
