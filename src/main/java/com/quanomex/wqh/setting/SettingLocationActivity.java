/*
 * Lets the user choose a location in two steps from a bundled address database and send it to the
 * server. CityTask reads every T_Province row into mDataList for CityAdapter. A tap runs AreaTask,
 * which refills the same list from T_Zone or T_City depending on whether the tapped sort is in
 * MUNICIPALITIES, then switches the ListView to AreaAdapter and areaItemListener. A second-level
 * tap joins the province and area names and posts them through uploadAddress. On state 1,
 * responseHandlerProxy saves the address as the preferences city and finishes; otherwise it shows
 * a message with IToastUtils. The loading dialog is shown before each post and dismissed in every
 * response branch.
 */
package com.quanomex.wqh.setting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.assets.ResUnpacker;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.SafeAsyncTask;
import com.quanomex.wqh.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.CommonLoadingAnim;
import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingLocationActivity extends BaseActivity {
	private ListView listView;
	
	private CommonLoadingAnim loadingAnim;

	private TitleBar titleBar;

	/**
	 * One list shared by both adapters and both tasks: it first holds the provinces, then the
	 * second level of the tapped one; each pair is a display name and the id used for the next
	 * query.
	 */
	private List<Pair<String, Integer>> mDataList;

	/**
	 * Set only by a second-level tap and read again when the upload succeeds, so the stored city
	 * is the value that was sent.
	 */
	private String selectedAddress;

	/** The province picked first, which each area tap makes a new address from. */
	private String selectedProvince;

	private LoadingDialog loadingDialog;

	private CityAdapter cityAdapter;
	
	private AreaAdapter areaAdapter;

	private AdapterView.OnItemClickListener cityItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A tap starts AreaTask with a type flag and the row's ProSort value: for example,
			// sort 2 is in MUNICIPALITIES and gives (0, 2), which reads T_Zone rows with CityID=2,
			// while sort 5 gives (1, 5), which reads T_City rows with ProID=5.
			Pair<String, Integer> params = mDataList.get(position);
			selectedProvince = params.first;
			if (isMunicipalities(params.second)) {
				new AreaTask().execute(0, params.second);
			} else {
				new AreaTask().execute(1, params.second);
			}
		}

		// A linear scan of the six MUNICIPALITIES values that returns true on the first match.
		private boolean isMunicipalities(int sort) {
			boolean ret = false;
			for (int item : MUNICIPALITIES) {
				if (sort == item) {
					ret = true;
					break;
				}
			}
			return ret;
		}
	};

	private AdapterView.OnItemClickListener areaItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list now holds second-level rows, so position indexes the same list the area
			// adapter shows; only the name half of the pair is used.
			Pair<String, Integer> params = mDataList.get(position);
			// If no province name was stored, no address is made and a null address is uploaded.
			if (selectedProvince != null && selectedProvince.length() > 0) {
				// Result is "Province Area", one space between, e.g. a province name then a city
				// name; a tap again after a failed upload makes it anew.
				selectedAddress = selectedProvince + " " + params.first;
			}
			uploadAddress(selectedAddress);
		}
	};

	private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy() {
		@Override
		public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
			try {
				// A reply without a "state" key, or a failed reply without "msg", throws and lands
				// in the catch, which shows the timeout text.
				int state = response.getInt("state");
				// Only state 1 stores the address as the preferences city and closes the screen;
				// every branch dismisses the loading dialog before its toast.
				if (state == 1) {
					Utils.dismissDialog(loadingDialog);
					BangApplication.getApplication().myPreference.setCity(selectedAddress);
					IToastUtils.showMsg(SettingLocationActivity.this, getResources().getString(R.string.setting_normal_success));
					finish();
				} else {
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(SettingLocationActivity.this, response.getString("msg"));
				}
			} catch (Exception e) {
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(SettingLocationActivity.this, getResources().getString(R.string.http_out_time));
			}
		}
		
		@Override
		public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable,
				JSONObject errorResponse) {
			// A network or HTTP failure keeps the screen open with the area list still shown, so
			// the user can tap an area again.
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(SettingLocationActivity.this, getResources().getString(R.string.http_out_time));
		}
	};

	/**
	 * ProSort values whose second level is read from T_Zone by CityID instead of from T_City by
	 * ProID.
	 */
	public static final int[] MUNICIPALITIES = { 1, 2, 9, 27, 33, 34 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingLocationActivity");
		setContentView(R.layout.setting_location_activity);
		titleBar = (TitleBar)findViewById(R.id.titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listview);
		loadingAnim = (CommonLoadingAnim) findViewById(R.id.loading);
		// Both adapters receive this same list object, so filling or clearing it changes what
		// either one shows once notified.
		mDataList = new ArrayList<Pair<String, Integer>>();
		cityAdapter = new CityAdapter(this, mDataList);
		areaAdapter = new AreaAdapter(this, mDataList);
		listView.setAdapter(cityAdapter);
		listView.setOnItemClickListener(cityItemListener);
		loadingDialog = new LoadingDialog(this);
		// The argument is not read by CityTask.doInBackground.
		new CityTask().execute(0);
	}

	/**
	 * Shows the loading dialog first, and the response handler dismisses it; the request sends the
	 * default parameters plus type "area" with the address as content.
	 */
	private void uploadAddress(String address) {
		loadingDialog.setMsg(R.string.setting_normal_loading);
		loadingDialog.show();
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("type", "area");
		params.put("content", address);
		HttpUtils_2.post(InterFaceUrls.SETTINGS_INFO, params, responseHandlerProxy);
	}

	private class CityTask extends
			SafeAsyncTask<Integer, Integer, List<Pair<String, Integer>>> {
		@Override
		protected List<Pair<String, Integer>> doInBackground(Integer... params) {
			// Rows are gathered into a new list off the UI thread; mDataList is changed only in
			// onPreExecute and onPostExecute.
			List<Pair<String, Integer>> result = new ArrayList<Pair<String, Integer>>();
			SQLiteDatabase db = ResUnpacker.getDatabase("address.db", 0);
			Cursor cursor = db.query("T_Province", null, null, null, null, null,
					null);
			if (cursor != null) {
				try {
					// Each province row gives a pair of ProName and ProSort; an exception while
					// reading stops the loop but keeps the rows read so far, and the cursor is
					// closed in finally.
					while (cursor.moveToNext()) {
						String cityName = cursor.getString(cursor
								.getColumnIndex("ProName"));
						int proSort = cursor.getInt(cursor
								.getColumnIndex("ProSort"));
						result.add(new Pair<String, Integer>(cityName, proSort));
					}
				} catch (Exception e) {
				} finally {
					cursor.close();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			loadingAnim.setVisibility(View.VISIBLE);
			// Cleared before loading so that the result replaces, rather than adds to, the list.
			mDataList.clear();
		}

		@Override
		protected void onPostExecute(List<Pair<String, Integer>> result) {
			loadingAnim.setVisibility(View.GONE);
			mDataList.addAll(result);
			cityAdapter.notifyDataSetChanged();
		}
	}

	private class AreaTask extends
			SafeAsyncTask<Integer, Integer, List<Pair<String, Integer>>> {
		@Override
		protected List<Pair<String, Integer>> doInBackground(Integer... params) {
			int type = params[0];
			int id = params[1];

			List<Pair<String, Integer>> result = new ArrayList<Pair<String, Integer>>();
			SQLiteDatabase db = ResUnpacker.getDatabase("address.db", 0);
			// Type 0 reads T_Zone names and ZoneID for the tapped sort, and any other type reads
			// T_City names and CitySort by ProID; id is an int, so the concatenated selection
			// holds only a number.
			if (type == 0) {
				Cursor cursor = db.query("T_Zone", null, "CityID=" + id, null,
						null, null, null);
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							String areaName = cursor.getString(cursor
									.getColumnIndex("ZoneName"));
							int proSort = cursor.getInt(cursor
									.getColumnIndex("ZoneID"));
							result.add(new Pair<String, Integer>(areaName,
									proSort));
						}
					} catch (Exception e) {
					} finally {
						cursor.close();
					}
				}
			} else {
				Cursor cursor = db.query("T_City", null, "ProID=" + id, null,
						null, null, null);
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							String areaName = cursor.getString(cursor
									.getColumnIndex("CityName"));
							int proSort = cursor.getInt(cursor
									.getColumnIndex("CitySort"));
							result.add(new Pair<String, Integer>(areaName,
									proSort));
						}
					} catch (Exception e) {
					} finally {
						cursor.close();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			loadingAnim.setVisibility(View.VISIBLE);
			mDataList.clear();
			// The province rows are cleared, and the city adapter is told of it, before the list
			// is detached, so no stale rows stay on screen while the query runs.
			cityAdapter.notifyDataSetChanged();
			listView.setAdapter(null);
		}

		@Override
		protected void onPostExecute(List<Pair<String, Integer>> result) {
			loadingAnim.setVisibility(View.GONE);
			mDataList.addAll(result);
			areaAdapter.notifyDataSetChanged();
			// Attaching areaAdapter and swapping the listener here makes every later tap go to
			// areaItemListener and upload.
			listView.setAdapter(areaAdapter);
			listView.setOnItemClickListener(areaItemListener);
		}
	}

	/**
	 * Draws each pair's name in setting_location_city_item; item ids are just positions.
	 */
	private class CityAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private List<Pair<String, Integer>> mDataList;

		public CityAdapter(Context context, List<Pair<String, Integer>> mDataList) {
			this.mDataList = mDataList;
			mInflater = LayoutInflater.from(SettingLocationActivity.this);
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityViewHolder vHolder = null;
			// A recycled row already carries its holder in its tag, so findViewById runs only when
			// a new row is inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.setting_location_city_item, parent, false);
				vHolder = new CityViewHolder();
				vHolder.TxtCityName = (TextView) convertView
						.findViewById(R.id.city);
				convertView.setTag(vHolder);
			} else {
				vHolder = (CityViewHolder) convertView.getTag();
			}

			Pair<String, Integer> pair = (Pair<String, Integer>) getItem(position);
			vHolder.TxtCityName.setText(pair.first);
			return convertView;
		}

	}

	/**
	 * Holds the one TextView of a row; the area adapter reuses this holder type too.
	 */
	private static class CityViewHolder {
		public TextView TxtCityName;
	}

	/**
	 * Same as CityAdapter except for the setting_location_area_item layout and the R.id.area text
	 * view.
	 */
	private class AreaAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private List<Pair<String, Integer>> mDataList;

		public AreaAdapter(Context context,
				List<Pair<String, Integer>> mDataList) {
			this.mDataList = mDataList;
			mInflater = LayoutInflater.from(SettingLocationActivity.this);
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityViewHolder vHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.setting_location_area_item, parent, false);
				vHolder = new CityViewHolder();
				vHolder.TxtCityName = (TextView) convertView
						.findViewById(R.id.area);
				convertView.setTag(vHolder);
			} else {
				vHolder = (CityViewHolder) convertView.getTag();
			}

			Pair<String, Integer> pair = (Pair<String, Integer>) getItem(position);
			vHolder.TxtCityName.setText(pair.first);
			return convertView;
		}

	}

}
