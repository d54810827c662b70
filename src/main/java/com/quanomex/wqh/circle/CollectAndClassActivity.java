/*
 * Shows the signed-in user's collected circle posts in a pull-to-refresh list, backed by one
 * shared list that the adapter renders directly. loadInfo fills mCircleBeanList1 on start, on
 * refresh and on load-more. The adapter binds each CircleBean, parsing the content of type-2 posts
 * as a ClassBean, and wires the per-row collect, chat, edit and delete actions. collect and delet
 * post to the server and, on a state of "1", drop a row from the shared list and notify the
 * adapter. A tapped row is kept in the static cBean so other screens can read it through getData.
 */
package com.quanomex.wqh.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.bean.CircleBean;
import com.quanomex.wqh.bean.ClassBean;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.shop.GoodsDetails;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.DateUtil;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import edu.hust.ui.base.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.simonvt.numberpicker.CommonLoadingAnim;
import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CollectAndClassActivity extends BaseActivity {

	public static String TYPE = "type";
	public static String COLLECT = "collect";
	public static String CLASS = "class";
	/**
	 * Last post tapped in the list; being static it outlives this activity instance and is read
	 * through getData until the next tap replaces it.
	 */
	private static CircleBean cBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "CircleCollectActivity");
		setContentView(R.layout.circle_cllect_activity);
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleBar.setTitle(R.string.setting_main_summary_3);

		mImageLoader = ImageLoader.getInstance();
		loadingDialog = new LoadingDialog(this);
		loadingView = (CommonLoadingAnim) findViewById(R.id.loading);
		mList = (XListView) findViewById(R.id.listview);
		// The adapter keeps this same list object, so every later add, remove or clear on
		// mCircleBeanList1 is what the list shows after notifyDataSetChanged.
		mCircleBeanList1 = new ArrayList<CircleBean>();
		mCircleListAdapter1 = new CircleListAdapter(this, mCircleBeanList1);
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(true);
		mList.setAdapter(mCircleListAdapter1);
		// The listener copies type now; field initializers run before onCreate, so it receives 2.
		mList.setXListViewListener(new MyXListViewListener(type));
		mList.setOnItemClickListener(new ListItemClickListener());

		// First load: index -1 makes the success handler clear the list before adding, and
		// cirIndex 1 lets the full-screen spinner appear on this call only.
		loadInfo(type, -1, 1);

	}

	/**
	 * Passed to the listener and loadInfo; nothing in this class changes it from 2.
	 */
	private int type = 2;
	/**
	 * Turned false after the first full-screen spinner, so later loads rely on the list's own
	 * refresh and load-more indicators.
	 */
	private Boolean showLoading1 = true;
	private ArrayList<CircleBean> mCircleBeanList1;
	private CircleListAdapter mCircleListAdapter1;
	private CommonLoadingAnim loadingView;
	private LoadingDialog loadingDialog;
	private TitleBar mTitleBar;
	private XListView mList;
	private ImageLoader mImageLoader;

	/**
	 * Maps the list's pull gestures to loadInfo: refresh passes index -1 so the reply replaces the
	 * list, and load-more passes the current size so the reply is appended.
	 */
	public class MyXListViewListener implements XListView.IXListViewListener {

		private int type;

		public MyXListViewListener(int type) {
			this.type = type;
		}

		@Override
		public void onRefresh() {
			loadInfo(type, -1, 0);
		}

		@Override
		public void onLoadMore() {
			// With 20 rows loaded, index is 20; any value other than -1 keeps the existing rows.
			int index = mCircleBeanList1.size();
			loadInfo(type, index, 0);
		}
	}

	private class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ArrayList<CircleBean> arr = new ArrayList<CircleBean>();
			int index = position;
			arr = mCircleBeanList1;
			// Position 0 (the header) and positions beyond the list size are ignored; with 5 items
			// only positions 1 to 5 open a screen.
			if (index >= 1 && arr.size() >= index) {
				// the list's header row shifts item positions by one
				cBean = arr.get(index - 1);
				// Type-2 posts carry a class record in content: it is normalized with string2Json,
				// parsed into a ClassBean, and its id opens GoodsDetails; every other type opens
				// CircleDetailActivity with an id extra of 1.
				if (cBean != null && cBean.type == 2) {
					String string2Json = AppUtils.string2Json(cBean.content
							.toString());
					System.out
							.println(string2Json);
					ClassBean bean = AppUtils.getBean(string2Json,
							ClassBean.class);
					Intent in = new Intent(CollectAndClassActivity.this,
							GoodsDetails.class);
					in.putExtra("param_id", bean.id);
					startActivity(in);
				} else {
					Intent intent = new Intent(CollectAndClassActivity.this,
							CircleDetailActivity.class);
					intent.putExtra("id", 1);
					startActivity(intent);
				}
			}

		}
	}

	/**
	 * Returns the post last tapped in this list, or null before any tap; the value is shared by
	 * all instances.
	 */
	public static CircleBean getData() {
		return cBean;
	}

	/**
	 * Renders the shared list with recycled rows; the click listeners are reattached on each bind
	 * so they capture the row's current post and position.
	 */
	private class CircleListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final ArrayList<CircleBean> circleBeanList;

		public CircleListAdapter(Context context,
				ArrayList<CircleBean> circleBeanList) {
			this.circleBeanList = circleBeanList;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// A null list counts as empty instead of throwing.
			return (null == circleBeanList) ? 0 : circleBeanList.size();
		}

		public Object getItem(int position) {
			return circleBeanList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CircleListViewHolder vHolder = null;
			// Child views are looked up once per inflated row and cached in the tag holder;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.circle_main_list_item,
						parent, false);
				vHolder = new CircleListViewHolder();
				vHolder.ImageHead = (RoundImageView) convertView
						.findViewById(R.id.head);
				vHolder.TxvTitle = (TextView) convertView
						.findViewById(R.id.title);
				vHolder.TxvTime = (TextView) convertView
						.findViewById(R.id.time);
				vHolder.TxvSummary = (TextView) convertView
						.findViewById(R.id.summary);
				vHolder.TxvContent = (TextView) convertView
						.findViewById(R.id.des);
				vHolder.ImgClass = (ImageView) convertView
						.findViewById(R.id.image_class);
				vHolder.LyTalk = (LinearLayout) convertView
						.findViewById(R.id.talk);
				vHolder.LyEdit = (LinearLayout) convertView
						.findViewById(R.id.edit);
				vHolder.LyDelet = (LinearLayout) convertView
						.findViewById(R.id.delet);
				vHolder.CollectionBox = (CheckBox) convertView
						.findViewById(R.id.collection_icon);
				convertView.setTag(vHolder);
			} else {
				vHolder = (CircleListViewHolder) convertView.getTag();
			}
			// This local cBean shadows the static field; the row's listeners capture this one.
			final CircleBean cBean = (CircleBean) getItem(position);
			mImageLoader.displayImage(cBean.getAvatar(), vHolder.ImageHead);
			// Non-class posts show their title and content and hide the class image. Type 2 parses
			// content into a ClassBean on every bind and stores it on the post; when parsing
			// yields an object, its title and content are shown, plus its picture if pic is
			// non-empty.
			if (cBean.getType() != 2) {
				vHolder.ImgClass.setVisibility(View.GONE);
				vHolder.TxvSummary.setText(cBean.getTitle());

				vHolder.TxvContent.setText("\t \t" + cBean.getContent());
			} else {
				vHolder.ImgClass.setVisibility(View.VISIBLE);
				String string2Json = AppUtils.string2Json(cBean.content
						.toString());
				ClassBean cb = AppUtils.getBean(string2Json, ClassBean.class);
				cBean.setClassBean(cb);
				if (cBean.getClassBean() != null) {
					if (cBean.getClassBean().pic != null && cBean.getClassBean().pic.length() > 0) {
						mImageLoader.displayImage(cBean.getClassBean().pic,
								vHolder.ImgClass);
					}
					vHolder.TxvSummary.setText(cBean.getClassBean().title);
					vHolder.TxvContent.setText("\t \t"
							+ cBean.getClassBean().content);
				}
			}
			// The stored user id is parsed as an int on each bind; for the user's own posts talk
			// is hidden and edit and delete are shown, otherwise the reverse.
			if (cBean.getUser_id() == Integer.parseInt(BangApplication
					.getApplication().myPreference.getUserId())) {
				vHolder.LyTalk.setVisibility(View.GONE);
				vHolder.LyEdit.setVisibility(View.VISIBLE);
				vHolder.LyDelet.setVisibility(View.VISIBLE);

			} else {
				vHolder.LyTalk.setVisibility(View.VISIBLE);
				vHolder.LyEdit.setVisibility(View.GONE);
				vHolder.LyDelet.setVisibility(View.GONE);
			}

			// Own posts get a fixed label as title; other posts show the poster's name.
			if (cBean.getUser_id() == Integer.parseInt(BangApplication
					.getApplication().myPreference.getUserId())) {
				vHolder.TxvTitle.setText("我");
			} else {
				vHolder.TxvTitle.setText(cBean.getName());
			}
			// updated_at is in seconds, and multiplying by 1000L gives the milliseconds Date
			// expects, e.g. 60 becomes 60000.
			vHolder.TxvTime
					.setText(DateUtil.getDaysBeforeNow(new java.util.Date(cBean
							.getUpdated_at() * 1000L)));
			vHolder.CollectionBox.setChecked(cBean.isCollect() == 1);
			vHolder.CollectionBox
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// collect sends the request, and the flag in the list is flipped
							// locally at once, before any reply: 1 becomes 0, and any other value
							// becomes 1.
							collect(cBean.getId(), position);
							if (cBean.getCollect() == 1) {
								circleBeanList.get(position).setCollect(0);
							} else {
								circleBeanList.get(position).setCollect(1);
							}
						}
					});
			vHolder.LyTalk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CollectAndClassActivity.this,
							ChatActivity.class);
					// The userId extra for ChatActivity is filled with the poster's phone value.
					intent.putExtra("userId", cBean.getPhone());
					startActivity(intent);
				}
			});
			vHolder.LyEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CollectAndClassActivity.this,
							CircleSendActivity.class);
					// The whole post is passed as the extra_msg extra, which requires CircleBean
					// to be Serializable or Parcelable.
					intent.putExtra("extra_msg", cBean);
					startActivity(intent);
				}
			});

			vHolder.LyDelet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					delet(cBean.getId(), position);

				}
			});

			return convertView;
		}

	}

	/**
	 * One holder per inflated row, stored as the view tag; each field is a child view found by id.
	 */
	private static class CircleListViewHolder {

		public RoundImageView ImageHead;
		public TextView TxvTitle;
		public TextView TxvTime;
		public TextView TxvSummary;
		public TextView TxvContent;
		public ImageView ImgClass;
		public LinearLayout LyTalk;
		public LinearLayout LyEdit;
		public LinearLayout LyDelet;
		public CheckBox CollectionBox;
	}

	/**
	 * Posts the id with type supply_demand to the collect endpoint while the loading dialog shows.
	 * On state "1" the row at the bind-time position is removed. Any other state, a parse error or
	 * a network failure only dismisses the dialog and shows a toast.
	 */
	private void collect(int bid, final int position) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("type", "supply_demand");
		params.put("type_id", bid);
		if (loadingDialog != null) {
			loadingDialog.setMsg("正在收藏");
			loadingDialog.show();
		}
		HttpUtils_2.post(InterFaceUrls.CIRCLE_COLLECT, params,
				new JsonHttpResponseHandlerProxy() {
					@Override
					public void onSuccessProxy(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response.getString("state").equals("1")) {
								Utils.dismissDialog(loadingDialog);
								IToastUtils.showMsg(CollectAndClassActivity.this, "操作成功");
								mCircleBeanList1.remove(position);
								mCircleListAdapter1.notifyDataSetChanged();
							} else {
								Utils.dismissDialog(loadingDialog);
								IToastUtils.showMsg(CollectAndClassActivity.this, "请求异常");
							}
						} catch (Exception e) {
							Utils.dismissDialog(loadingDialog);
							IToastUtils.showMsg(CollectAndClassActivity.this, "请求异常");
						}
					};

					@Override
					public void onFailureProxy(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Utils.dismissDialog(loadingDialog);
						IToastUtils.showMsg(CollectAndClassActivity.this, "网络连接异常");
					};

				});
	}

	/**
	 * Deletes a post by id under the loading dialog. After the guarded removal, deletComplete
	 * scans for the same id again, so a second entry with that id would also be removed.
	 */
	private void delet(final int id, final int position) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("id", id);
		if (loadingDialog != null) {
			loadingDialog.setMsg("正在删除");
			loadingDialog.show();
		}
		HttpUtils_2.post(InterFaceUrls.CIRCLE_DELET,
				params, new JsonHttpResponseHandlerProxy() {
					@Override
					public void onSuccessProxy(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							response.toString();
							if (response.getString("state").equals("1")) {
								Utils.dismissDialog(loadingDialog);
								IToastUtils.showMsg(CollectAndClassActivity.this, "删除成功");
								// The row at the tapped position goes only if it is still this post;
								// else deletComplete finds the post by its id.
								if (position < mCircleBeanList1.size() && mCircleBeanList1.get(position).getId() == id)
									mCircleBeanList1.remove(position);
								mCircleListAdapter1.notifyDataSetChanged();
								deletComplete(id);
							} else {
								Utils.dismissDialog(loadingDialog);
								IToastUtils.showMsg(CollectAndClassActivity.this, "请求异常");
							}
						} catch (Exception e) {
							Utils.dismissDialog(loadingDialog);
							IToastUtils.showMsg(CollectAndClassActivity.this, "请求异常");

						}
					};

					@Override
					public void onFailureProxy(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Utils.dismissDialog(loadingDialog);
						IToastUtils.showMsg(CollectAndClassActivity.this, "网络连接异常");
					};

				});
	}

	/**
	 * Removes only the first entry with a matching id and refreshes; if none matches, the list and
	 * adapter are left untouched.
	 */
	private void deletComplete(int id) {

		for (int i = 0; i < mCircleBeanList1.size(); i++) {
			if (mCircleBeanList1.get(i).getId() == id) {
				mCircleBeanList1.remove(i);
				mCircleListAdapter1.notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * Sends limit set to index and offset set to the current list size. After 20 rows, a load-more
	 * sends limit 20 and offset 20, while a refresh sends limit -1 and offset 20 and then clears
	 * the list before adding the reply. cirIndex only controls the first-load spinner.
	 */
	private void loadInfo(final int type, final int index, int cirIndex) {
		if (showLoading1 && cirIndex == 1) {
			loadingView.setVisibility(View.VISIBLE);
			showLoading1 = false;
		}

		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("limit", index);

		params.put("offset", mCircleBeanList1 == null ? 0 : mCircleBeanList1
				.size());
		HttpUtils_2.post(InterFaceUrls.COLLECT,
				params, new JsonHttpResponseHandlerProxy() {
					@Override
					public void onSuccessProxy(int statusCode, Header[] headers,
							JSONObject response) {
						System.out.println(response.toString());
						try {
							// Both list indicators are stopped before parsing, so a bad reply
							// never leaves the refresh or load-more header spinning.
							mList.stopRefresh();
							mList.stopLoadMore();
							if (response.getString("state").equals("1")) {
								JSONArray jsonArray = response
										.getJSONArray("result");
								Gson gson = new Gson();
								List<CircleBean> retList = null;
								// The TypeToken keeps the generic element type, so Gson builds
								// CircleBean objects instead of plain maps.
								retList = gson.fromJson(
										jsonArray.toString(),
										new TypeToken<List<CircleBean>>() {
										}.getType());

								// index -1 marks a first load or a refresh, so old rows are
								// dropped; any other index appends.
								if (index == -1) {
									mCircleBeanList1.clear();
								}
								mCircleBeanList1.addAll(retList);
								mCircleListAdapter1.notifyDataSetChanged();
								loadingView.setVisibility(View.GONE);

							} else {
								loadingView.setVisibility(View.GONE);
								// On a state other than "1", the server's msg field is shown as
								// the toast.
								IToastUtils.showMsg(CollectAndClassActivity.this, response.getString("msg"));
							}
						} catch (Exception e) {
							// A missing field or a Gson parse error lands here; the spinner is
							// hidden and a data-error toast is shown.
							loadingView.setVisibility(View.GONE);
							IToastUtils.showMsg(CollectAndClassActivity.this, "数据异常");
							e.printStackTrace();
						}
					};

					@Override
					public void onFailureProxy(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						mList.stopRefresh();
						mList.stopLoadMore();
						loadingView.setVisibility(View.GONE);
						IToastUtils.showMsg(CollectAndClassActivity.this, "网络连接异常");
					};

				});

	}
}
