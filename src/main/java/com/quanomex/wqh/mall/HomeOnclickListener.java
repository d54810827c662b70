/*
 * Routes taps on four home buttons by view id, starting one activity each from the stored context.
 * Taps on views with other ids are ignored.
 */
package com.quanomex.wqh.mall;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quanomex.wqh.R;

public class HomeOnclickListener implements View.OnClickListener{

	/**
	 * Used to build each intent and to start the activity.
	 */
	private Context context;

	public HomeOnclickListener(Context context){
		this.context = context;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The ids are compared one after another, and only the first match starts an activity.
		if(R.id.btn_shanghuixinxi == id){
			Intent intent = new Intent(context, OperatorsInfoActivity.class);
			context.startActivity(intent);
		}else if(R.id.btn_cishangongyi == id){
			Intent intent = new Intent(context, CharitiesActivity.class);
			context.startActivity(intent);
		}else if(R.id.btn_qiyemingpian == id){
			Intent intent = new Intent(context, OperatorsCardActivity.class);
			context.startActivity(intent);
		}else if(R.id.btn_ipo == id){
			Intent intent = new Intent(context, IPOActivity.class);
			context.startActivity(intent);
		}
	}



}
