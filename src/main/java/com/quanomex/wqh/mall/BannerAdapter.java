/*
 * Feeds a ViewPager with banner images from a list of Result entries, repeating the list so the
 * pager can be swiped a long way in either direction. getCount reports the list size times 3000
 * and caches that size. instantiateItem maps each pager position back onto the list with a modulo,
 * so getCount has to run before any page is built. Each page is an ImageView filled through
 * ImageLoader, and a click on it opens a screen chosen by the banner's type, keyed by its type_id.
 */
package com.quanomex.wqh.mall;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.mall.BannerBean.Result;
import com.quanomex.wqh.shop.GoodsDetails;
import com.quanomex.wqh.ui.widget.WebActivity;

import java.util.List;

public class BannerAdapter extends PagerAdapter {

	private Context context;
	private List<Result> data;
	/**
	 * Cached list length, refreshed on each getCount call and used as the modulo divisor in
	 * instantiateItem.
	 */
	private int size;

	public BannerAdapter(Context context, List<Result> bannerData) {
		super();
		this.context = context;
		this.data = bannerData;
	}

	@Override
	public int getCount() {
		if (data == null) {
			return 0;
		} else {
			size = data.size();
			// Example: 4 banners give 12000 pages; a null list gives 0 pages, so no page is ever
			// built from it.
			return size * 3000;
		}

	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == (View) arg1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// Wraps the pager position onto the list: with 4 banners, position 4005 gives 4005 % 4 =
		// 1, the second banner.
		final Result result = data.get(position % size);
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ScaleType.FIT_CENTER);
		ImageLoader loader = ImageLoader.getInstance();
		loader.displayImage(result.content, imageView);

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent;
				// Types 1, 4 and 5 open WebActivity with a fixed title and a page address ending
				// in type_id; type 2 opens GoodsDetails and type 3 opens CharitiesDetailActivity;
				// any other type does nothing.
				switch (result.type) {
				case 1:
					// 新闻资讯
					intent = new Intent(context, WebActivity.class);
					intent.putExtra("INTENT_TITLE_STRING", "新闻资讯");
					intent.putExtra("INTENT_URL",
							"http://www.portal-news.example/site/news?id="
									+ result.type_id);
					context.startActivity(intent);
					break;
				case 2:
					// 商品
					intent = new Intent(context, GoodsDetails.class);
					intent.putExtra("param_id", result.type_id);
					context.startActivity(intent);
					break;
				case 3:
					intent = new Intent(context, CharitiesDetailActivity.class);
					intent.putExtra("id", result.type_id);
					context.startActivity(intent);
					break;
				case 4:
					// 我要上市
					intent = new Intent(context, WebActivity.class);
					intent.putExtra("INTENT_TITLE_STRING", "我要上市");
					intent.putExtra("INTENT_URL",
							"http://www.portal-news.example/site/market?id="
									+ result.type_id);
					context.startActivity(intent);
					break;
				case 5:
					// 企业展示
					intent = new Intent(context, WebActivity.class);
					intent.putExtra("INTENT_TITLE_STRING", "企业展示");
					intent.putExtra("INTENT_URL",
							"http://www.portal-news.example/site/star?id="
									+ result.type_id);
					context.startActivity(intent);
					break;

				default:
					break;
				}
			}
		});

		// The page is added to the container and returned as its own key, which isViewFromObject
		// compares by identity and destroyItem removes.
		container.addView(imageView);
		return imageView;
	}

	/**
	 * Replaces the list reference; the pager's recount through getCount also refreshes the cached
	 * size.
	 */
	public void notifyChanged(List<Result> result) {
		this.data = result;
		notifyDataSetChanged();
	}

}
