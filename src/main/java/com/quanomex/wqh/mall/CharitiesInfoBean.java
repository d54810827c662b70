/*
 * Parsed single-charity response; the detail screen uses info only when state is 1.
 */
package com.quanomex.wqh.mall;

public class CharitiesInfoBean {
	 public String msg;  
	 public int state;
	 public CharitiesBean.Result info;
	 public String result;
	 public class User {  
		 public int amount; 
		 public int id; 
		 public String avatar; 
		 public String name; 
		 public String phone; 
	 }
}
