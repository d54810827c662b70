package com.quanomex.wqh.bean;

/**
 * The lesson a type 2 circle post carries in its content.
 */
public class ClassBean {
	/**
	 * Gson sets these public fields directly; id may arrive as text such as "3.0".
	 */
	public int id;
	public String pic;
	public String title;
	public String content;
}
