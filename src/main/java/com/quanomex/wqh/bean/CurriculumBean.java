package com.quanomex.wqh.bean;

/**
 * A lesson as /lesson/list sends it.
 */
public class CurriculumBean {
	public int id;
	public String title;
	public String pic;
	/**
	 * price is kept as the text sent, old_price as a whole number.
	 */
	public String price;
	public int old_price;
	/** Seconds since the epoch. */
	public long started_at;
	public int sell_amount;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPic() {
		return pic;
	}
}
