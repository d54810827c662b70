/*
 * Holds the pay response: a state code, a result and a message.
 */
package com.quanomex.wqh.shop;

/**
 * 对应pay 接口返回值的对象
 */
public class PayDTO {
	public int state;
	public PayResultDTO result;
	public String msg;
}
