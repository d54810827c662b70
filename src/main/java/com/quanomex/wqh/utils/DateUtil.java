package com.quanomex.wqh.utils;

import java.util.Date;

/**
 * 时间处理工具类
 * 
 */
public class DateUtil {
	/**
	 * 返回当前时间的多久之前
	 * 12天前、1月前、1年前、1小时前、1分钟前
	 * @return
	 */
	public static String getDaysBeforeNow(Date historyTime){
	    long hyDateTime = 0;
	    long sysDateTime = 0;
	    
		Date now = new Date(); 
	    String hyear = "年前";
	    String hmonth = "月前";
	    String hday = "天前";
	    String hhour = "小时前";
	    String hminute = "分钟前";

	    sysDateTime = now.getTime();
	    hyDateTime = historyTime.getTime();

	    String mBaseStringTime="";
	    try {
	    	if(hyDateTime == 0){
	    		mBaseStringTime = "";
	    	}else{
	    		// Both times are milliseconds, so each unit counts whole units of elapsed time: a
	    		// year is 365 days and a month 30 days; 2023-12-31 23:59 to 2024-01-01 00:00 gives
	    		// "1分钟前".
	    		long ret=(sysDateTime-hyDateTime)/(365*24*60*60*1000l);
			    if(ret>0) {
			    	mBaseStringTime = ret + hyear;
			    }else {
			    	ret=(sysDateTime-hyDateTime)/(30*24*60*60*1000l);
			    	if(ret>0) {
			    		mBaseStringTime = ret + hmonth;
			    	}else {
			    		ret=(sysDateTime-hyDateTime)/(24*60*60*1000l);
					    if(ret>0) {
					    	mBaseStringTime = ret + hday;
					    }else {
					    	ret=(sysDateTime-hyDateTime)/(60*60*1000l);
						    if(ret>0) {
						    	mBaseStringTime = ret + hhour;
						    }else {
						    	ret=(sysDateTime-hyDateTime)/(60*1000l);
						    	if(ret>0) {
						    		mBaseStringTime = ret + hminute;
						    	}else {
						    		// Less than a minute ago, or a history time later than now,
						    		// both give "1分钟前".
						    		mBaseStringTime = "1" + hminute;
						    	}
						    }
					    }
			    	}
			    }
	    	}
	    } catch (Exception e) {
	    }
	    
	    return mBaseStringTime;
	}


}
