package com.quanomex.wqh.utils;

import java.text.SimpleDateFormat;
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

	    sysDateTime = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(now));
	    hyDateTime = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(historyTime));

	    String mBaseStringTime="";
	    try {
	    	if(hyDateTime == 0){
	    		mBaseStringTime = "";
	    	}else{
	    		// Both times are yyyyMMddHHmmss as numbers, so dividing by 10^10 keeps only the
	    		// year. This compares calendar fields, not elapsed time: 2023-12-31 to 2024-01-01
	    		// gives "1年前".
	    		long ret=sysDateTime/(10000000000l)-hyDateTime/(10000000000l);
			    if(ret>0) {
			    	mBaseStringTime = ret + hyear;
			    }else {
			    	// Dividing by 10^8 keeps yyyyMM, so across a year boundary the difference is
			    	// not a month count; the year branch above catches that case first.
			    	ret=sysDateTime/(100000000l)-hyDateTime/(100000000l);
			    	if(ret>0) {
			    		mBaseStringTime = ret + hmonth;
			    	}else {
			    		ret=sysDateTime/(1000000l)-hyDateTime/(1000000l);
					    if(ret>0) {
					    	mBaseStringTime = ret + hday;
					    }else {
					    	ret=sysDateTime/(10000l)-hyDateTime/(10000l);
						    if(ret>0) {
						    	mBaseStringTime = ret + hhour;
						    }else {
						    	ret=sysDateTime/(100l)-hyDateTime/(100l);
						    	if(ret>0) {
						    		mBaseStringTime = ret + hminute;
						    	}else {
						    		// Same minute, or a history time later than now, both give
						    		// "1分钟前".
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
