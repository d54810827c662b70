/*
 * Plain field holder for the result part of a pay response: a type string, an order record, a
 * redirect string and prepay data. Order and PrepayData are inner, non-static classes, so code
 * creating one directly needs an enclosing PayResultDTO instance.
 */
package com.quanomex.wqh.shop;

public class PayResultDTO {
	public String type;
	public Order order;
	public String redirect;
	public PrepayData prepayData;

	public class Order {

		public String channel;
		public int amount;
		public int price;
		public int type_id;
		public String type;
		public String order_id;
		public int user_id;
		public String created_at;
		public String updated_at;
		public int status;
		public int oid;
	}

	public class PrepayData {
		public String appid;
		public String noncestr;
		public String pack;
		public String partnerid;
		public String prepayid;
		public String timestamp;
		public String sign;
	}
}
