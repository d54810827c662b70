/*
 * Holds the parsed order list response: a state code and message plus a list of orders, each with
 * the lesson or donation item it refers to.
 */
package com.quanomex.wqh.setting;

import java.util.List;

public class ShopBean {
	public String msg;
	/**
	 * ShopActivity uses the rows only when this is 1 and result is non-null.
	 */
	public int state;
	public List<Result> result;
	public class Result{
		public String created_at;
		public int amount;
		public String updated_at;
		public int type_id;
		public String type;
		public int oid;
		public int status;
		public int price;
		public int user_id;
		public String order_id;
		public Item item;
	}
	
	public class Item {
		public String duration;
		public String start_at;
		public String manager;
		public int group_amount;
		public String title;
		public int sell_amount;
		public int old_price;
		public String promoter;
		public String goal_amount;
		public String teacher;
		public String content;
		public String refund_end_at;
		public String location;
		public String updated_at;
		public String created_at;
		public int category_id;
		public int status;
		public int id;
		/**
		 * price here is a String while Result.price is an int, so the two can't be used
		 * interchangeably without conversion.
		 */
		public String price;
		public int user_id;
		public String current_amount;
		public String pic;
	}
}
