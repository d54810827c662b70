package com.quanomex.wqh.shop;

import java.util.List;

/**
 * Field names match the JSON keys so AppUtils.getBean can map the response onto them. A state of 1
 * marks a successful response.
 */
public class GoodsDTO {
	public String msg;
	public int state;
	public GoodsResultDTO result;

	public class Pic {
		public int id;
		public int lesson_id;
		public int status;
		public String url;
		public String title;
		public String created_at;
		public String updated_at;
	}

	public class GoodsResultDTO {
		public int id; //商品id
		public int user_id; //用户id
		public String title; //标题
		public int category_id; //分类id
		public String location; //地址
		public String price; //价格
		public int group_amount; //最低开团数
		public int sell_amount; //已买人数
		/**
		 * Seconds since the epoch, held as a string. Callers multiply it by 1000 before
		 * formatting.
		 */
		public String started_at; //开课时间，时间戳
		public String duration; //时长
		public String group_end_amount; //最高成团人数
		public String content; //详情
		public int hot;
		public List<Pic> pics;
		public String teacher; //老师信息
		public String pic; //列表缩略图
		public String group_end_at; //结束时间
		public int status; //商品状态
		/**
		 * Seconds since the epoch, the same as started_at, but held as a number.
		 */
		public long refund_end_at; //退费截止日期
		public String created_at; //创建时间
		public int old_price; //原价
	}
}
