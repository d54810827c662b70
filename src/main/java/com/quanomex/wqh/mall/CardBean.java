/*
 * Holds a card list response: a state code, a message and the company cards, each with name,
 * industry, phone, address, description and picture address.
 */
package com.quanomex.wqh.mall;

import java.util.List;

public class CardBean {
	public int state;
	public String msg;
	public List<Result> result;

	public class Result {

		public int id;
		public String pic;
		public String address;
		public String name;
		public String industry;
		public String phone;
		public String description;
		public int status;
		public String created_at;
		public String updated_at;
		public int user_id;
	}
}
