/*
 * Holds a contact server reply: state code, message, backup time and contacts with numbers.
 */
package com.quanomex.wqh.setting;

import java.util.List;

public class ContactBean{

	public int state;
	public String msg;
	public List<Contact> result;
	public class Contact{
		public String name;
		public List<Number> numbers;
	}
	public class Number{
		String number;
	}
	public String time;

}
