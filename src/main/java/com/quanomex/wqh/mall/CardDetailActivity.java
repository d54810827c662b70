/*
 * Shows one company card and prepares a share through the Umeng social service. The card comes
 * from OperatorsCardActivity.getData, using the intent's "id" extra as the key. Its fields fill
 * the text views, and its description and picture address become the share text and image. The
 * title bar's left icon closes the screen.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.quanomex.wqh.R;
import com.quanomex.wqh.mall.CardBean.Result;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

public class CardDetailActivity extends Activity implements OnClickListener {
	private TextView company;
	private TextView phone;
	private TextView address;
	private TextView trade;
	private TextView description;
	private Context context;
	private UMSocialService mController;
	/**
	 * Picture address of the card, set in getData and used as the share image.
	 */
	private String url;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail);
		context = this;
		// init reads the card, which gives the content and picture url shared here.
		init();
		// The social service is looked up by the fixed descriptor "com.umeng.share".
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mController.setShareContent(content);
		mController.setShareMedia(new UMImage(context, url));
	}

	private void init() {
		dealHead();
		company = (TextView) findViewById(R.id.comoany_name);
		phone = (TextView) findViewById(R.id.textview_phone);
		address = (TextView) findViewById(R.id.textview_address);
		trade = (TextView) findViewById(R.id.textview_dustry);
		description = (TextView) findViewById(R.id.textview_description);
		// Defaults to 0 when the intent has no "id" extra; getData passes it on unchanged as its
		// position argument.
		int id = getIntent().getIntExtra("id", 0);
		getData(id);
	}

	private void dealHead() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(R.string.card_detail);
		titleBar.setLeftOnClickListener(this);
	}

	private void getData(int position) {
		Result result = OperatorsCardActivity.getData(position);
		company.setText(result.name);
		phone.setText(result.phone);
		address.setText(result.address);
		trade.setText(result.industry);
		description.setText(result.description);
		// Kept for onCreate, which hands these two values to the share controller after init
		// returns.
		content = result.description;
		url = result.pic;
	}

	@Override
	public void onClick(View arg0) {
		finish();
	}
}
