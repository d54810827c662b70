/*
 * Starts a WeChat payment: the constructor creates the API handle, and sendPayReq fills one reused
 * PayReq from the server's prepay data, registers the app id, then sends the request.
 */
package com.quanomex.wqh.utils;

import android.content.Context;

import com.quanomex.wqh.shop.PayResultDTO;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WebChatPayUtil {

	private IWXAPI msgApi;
	/**
	 * Reused across calls; each sendPayReq overwrites every field genPayReq sets.
	 */
	PayReq req;//微信支付的请求格式
	
	public WebChatPayUtil(Context ctx){
		
		msgApi = WXAPIFactory.createWXAPI(ctx, Constants.APP_ID);
		req = new PayReq();
	}
	
	public void sendPayReq(PayResultDTO.PrepayData prepay_param){
		
		genPayReq(prepay_param);
        msgApi.registerApp(Constants.APP_ID);
		msgApi.sendReq(req);
	}
	
	private void genPayReq(PayResultDTO.PrepayData prepay) {
		req.appId = Constants.APP_ID;
		req.partnerId = Constants.MCH_ID;
		req.prepayId = prepay.partnerid;
		req.packageValue = "prepay_id="+prepay.pack;
		req.nonceStr = prepay.noncestr;
		req.timeStamp = prepay.timestamp;
		req.sign = prepay.sign;
	}
}
