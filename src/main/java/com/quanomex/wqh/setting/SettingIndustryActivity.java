/*
 * Shows a grouped list of industries and saves the one the user taps to the server. onCreate binds
 * an empty list to DataAdapter and starts DataTask, which reads the header titles and the item
 * entries from resource arrays and appends the entries once loaded. The adapter draws any entry
 * equal to a title as a header row and marks the entry equal to the stored industry as selected.
 * Tapping a non-header entry posts type "industry"; on state 1 the choice is written to the
 * preference and the screen finishes.
 */
package com.quanomex.wqh.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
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

public class SettingIndustryActivity extends BaseActivity {
	private TitleBar titleBar;
	private CommonLoadingAnim loadingAnim;
	private ListView listView;
    private List<String> mDataList;
    private DataAdapter mDataAdapter;
    private String[] listTitleArr;
    private LoadingDialog loadingDialog;	
    /**
     * Industry from the last tap; shared between the click listener and the response handler,
     * which stores it on success.
     */
    private String value;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, "SettingIndustryActivity");
        setContentView(R.layout.setting_industry_activity);

        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
        titleBar.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SettingIndustryActivity.this.finish();
            }
        });
        loadingAnim = (CommonLoadingAnim) findViewById(R.id.loading);

        listView = (ListView) findViewById(R.id.listview);
        mDataList = new ArrayList<String>();
        mDataAdapter = new DataAdapter(this, mDataList);
        listView.setAdapter(mDataAdapter);
        listView.setOnItemClickListener(dataItemListener);
        loadingDialog = new LoadingDialog(this);	
        
        // doInBackground never reads the 0 argument.
        new DataTask().execute(0);
    }

    /**
     * Shares the activity's mDataList instance, so appending to that list and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private class DataAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<String> mDataList;

        public DataAdapter(Context context, List<String> mDataList)
        {
            this.mDataList = mDataList;
            mInflater = LayoutInflater.from(SettingIndustryActivity.this);
        }

        @Override
        public int getCount()
        {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            CityViewHolder vHolder = null;
            // Rows are inflated once and then recycled; the holder keeps the child views so
            // findViewById runs only on inflation.
            if (v == null)
            {
                v = mInflater.inflate(R.layout.setting_location_area_item, parent, false);
                vHolder = new CityViewHolder();
                vHolder.TxtCityName = (TextView) v.findViewById(R.id.area);
                vHolder.selected = (ImageView) v.findViewById(R.id.selected);
                vHolder.listTitle = (LinearLayout) v.findViewById(R.id.list_title);
                vHolder.listItem = (LinearLayout) v.findViewById(R.id.list_item);
                vHolder.groupTitle = (TextView) v.findViewById(R.id.area_title);
                v.setTag(vHolder);
            }
            else
            {
                vHolder = (CityViewHolder) v.getTag();
            }
            String pair = (String) getItem(position);
            Boolean isTitle = false;
            // Linear scan over the titles for each bound row; listTitleArr is set before any
            // entries reach the list, so it is never null here.
            for (int i = 0; i < listTitleArr.length; i++) {
            	if (pair.equals(listTitleArr[i])) {
            		isTitle = true;
            		break;
            	}
            }
			// Each row layout holds both a header part and an item part; visibility is set in both
			// branches because a recycled row may have shown the other kind.
			if (isTitle) {
				vHolder.groupTitle.setText(pair);
				vHolder.listTitle.setVisibility(View.VISIBLE);
				vHolder.listItem.setVisibility(View.GONE);
			} else {
				vHolder.TxtCityName.setText(pair);
				vHolder.listTitle.setVisibility(View.GONE);
				vHolder.listItem.setVisibility(View.VISIBLE);
			}
			// Selection is also set in both branches so a recycled row does not keep an old check
			// mark; comparison is an exact string match against the stored industry.
			if (pair.equals(BangApplication.getApplication().myPreference.getIndustry())) {
				vHolder.selected.setSelected(true);
			} else {
				vHolder.selected.setSelected(false);
			}
            return v;
        }
    }

    /**
     * Static holder for one row's child views, stored as the row's tag.
     */
    private static class CityViewHolder
    {
        public ImageView  selected;
        public LinearLayout listTitle;
        public LinearLayout listItem;
        public TextView TxtCityName;
        public TextView groupTitle;
    }
    
	private class DataTask extends SafeAsyncTask<Integer, Integer, List<String>> {

		@Override
		protected List<String> doInBackground(Integer... params) {
			List<String> result = new ArrayList<String>();
			// Assigned on the worker thread; it is read by getView and the click listener, which
			// only receive rows after onPostExecute adds the entries.
			listTitleArr = getResources().getStringArray(R.array.industry_title);
			String[] paramStringArray = getResources().getStringArray(R.array.industry_item);
			for (int i = 0; i < paramStringArray.length; i++) {
				result.add(paramStringArray[i]);
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			loadingAnim.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(List<String> result) {
			loadingAnim.setVisibility(View.GONE);
			// Appends rather than replaces, and the task runs once per onCreate, so each entry
			// appears once.
			mDataList.addAll(result);
			mDataAdapter.notifyDataSetChanged();
		}
	}
	
	private AdapterView.OnItemClickListener dataItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// value is set before the header check, but a header tap returns with no request, so
			// the handler only stores values from real requests.
			value = mDataList.get(position);
			
			for (int i = 0; i < listTitleArr.length; i++) {
				if (value.equals(listTitleArr[i])) {
					return;
				}
			}
			
			RequestParams params = HttpUtils_2.constructDefaultParam(SettingIndustryActivity.this);
			params.put("type", "industry");
			params.put("content", value);
			loadingDialog.setMsg("正在保存");
			loadingDialog.show();
			HttpUtils_2.post(InterFaceUrls.SETTINGS_INFO, params, responseHandlerProxy);
		}
	};
	
	private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy() {
		@Override
		public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
			try {
				// Missing or non-numeric "state" throws and falls to the catch, which shows the
				// timeout message.
				if (response.getInt("state") == 1) { // 成功			
					BangApplication.getApplication().myPreference.setIndustry(value);
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(SettingIndustryActivity.this, getResources().getString(R.string.setting_name_saved));
					SettingIndustryActivity.this.finish();
				}
				else {
					Utils.dismissDialog(loadingDialog);
					// The server's message is shown and the list stays open so another entry can
					// be picked.
					IToastUtils.showMsg(SettingIndustryActivity.this, response.getString("msg"));
				}
			} 
			catch (Exception e) {
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(SettingIndustryActivity.this, getResources().getString(R.string.http_out_time));		
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// Network or HTTP failures only dismiss the dialog and show the timeout message; the
			// stored industry is left unchanged.
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(SettingIndustryActivity.this, getResources().getString(R.string.http_out_time));	
		}
	};
}
