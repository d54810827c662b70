/*
 * Holds a parsed charity-list response: a message, a state code and a list of Result campaigns,
 * each with its listed User entries. Amounts and created_at are strings that the detail screen
 * parses as numbers.
 */
package com.quanomex.wqh.mall;

import java.util.List;

public class CharitiesBean {
	 public String msg;  
	 public int state;
	 public List<Result> result;
	 public class Result {  
			 public int id;  
			 public String title;  
			 public String pic;  
			 public String goal_amount;  
			 public String current_amount;  
			 public String content;  
			 public String start_at; 
			 public int status; 
		     public String promoter;  
			 public String manager;  
			 public int user_id;
			 public List<CharitiesBean.User> users; 
			 public String created_at; 
			 public String updated_at; 
	 } 
	 public class User {  
		 public int amount; 
		 public int id; 
		 public String avatar; 
		 public String name; 
		 public String phone; 
	 }
}
