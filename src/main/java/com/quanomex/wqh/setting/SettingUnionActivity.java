/*
 * Lets the user pick one entry from a fixed list and submit it to the server as their union, then
 * saves it locally and closes. A string-array resource is copied into mDataList by DataTask, and
 * DataAdapter draws that same list, ticking the row equal to the saved union. Two frames act as
 * two steps: a row tap stores the choice in value and swaps frame1 for frame2. The join click
 * sends value through submitInfo, and responseHandlerProxy either saves it and finishes or shows
 * the server message. The back icon returns from frame2 to frame1 and only finishes when frame1 is
 * already showing.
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

public class SettingUnionActivity extends BaseActivity
{
    private TitleBar titleBar;

    private ListView listView;

    /**
     * Holds the same list object as mDataList, so appending to mDataList and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private DataAdapter mDataAdapter;

    private List<String> mDataList;

    private LinearLayout frame1;

    private LinearLayout frame2;

    private CommonLoadingAnim loadingAnim;

    /**
     * Set only by a row tap, so it stays null until one happens. submitInfo sends it as "name",
     * and the success handler stores it as the union.
     */
    private String value;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, "SettingUnionActivity");
        setContentView(R.layout.setting_union_activity);
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
        titleBar.setLeftOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // Back acts as a step back. From frame2 it restores frame1 and its title instead
                // of leaving the screen.
                if( frame1.getVisibility() == View.VISIBLE ){
                    finish();
                }else{
                    titleBar.setTitle(R.string.setting_validate_union_title);
                    frame1.setVisibility(View.VISIBLE);
                    frame2.setVisibility(View.GONE);
                }
            }
        });
        loadingAnim = (CommonLoadingAnim) findViewById(R.id.loading);
        frame1 = (LinearLayout) findViewById(R.id.frame1);
        frame2 = (LinearLayout) findViewById(R.id.frame2);
        listView = (ListView) findViewById(R.id.listview);
        mDataList = new ArrayList<String>();
        mDataAdapter = new DataAdapter(this, mDataList);
        listView.setAdapter(mDataAdapter);
        listView.setOnItemClickListener(dataItemListener);
        
        findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                submitInfo();
            }
        });
        
        loadingDialog = new LoadingDialog(this);
        
        // Fills the list off the main thread. doInBackground ignores the 0 argument.
        new DataTask().execute(0);
    }
    
    private AdapterView.OnItemClickListener dataItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
        {
            // The position indexes mDataList directly, because the adapter shows that list in
            // order with no headers.
            value = mDataList.get(position);
            titleBar.setTitle(R.string.setting_validate_union_want);
            frame1.setVisibility(View.GONE);
            frame2.setVisibility(View.VISIBLE);
        }
    };
    
    /**
     * 提交数据
     */
    private void submitInfo()
    {
        // Starts from the app's default parameters and adds only "name". Both outcomes of the post
        // reach responseHandlerProxy, which closes the dialog shown here.
        RequestParams requestParams = HttpUtils_2.constructDefaultParam(this);
        String reqUrl = InterFaceUrls.JOIN_UNION;
        requestParams.put("name", value);
        loadingDialog.setMsg("正在保存");
        loadingDialog.show();
        HttpUtils_2.post(reqUrl, requestParams, responseHandlerProxy);
    }
    
    private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy(){
        @Override
        public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response){
            // A missing "state" or "msg" key lands in the catch, so a malformed reply gets the
            // same timeout message as a network failure.
            try {
                if( response.getInt("state") == 1 ){
                    // On state 1 the value is stored as the union, the preference getView compares
                    // each row with to mark the selected one.
                    BangApplication.getApplication().myPreference.setUnion(value);
                    Utils.dismissDialog(loadingDialog);
                    IToastUtils.showMsg(SettingUnionActivity.this, getResources().getString(R.string.setting_name_saved));
                    finish();
                }else{
                    Utils.dismissDialog(loadingDialog);
                    IToastUtils.showMsg(SettingUnionActivity.this, response.getString("msg"));
                }
            } catch (Exception e) {
                Utils.dismissDialog(loadingDialog);
                IToastUtils.showMsg(SettingUnionActivity.this, getResources().getString(R.string.http_out_time));
            }
        }

        @Override
        public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse){
            Utils.dismissDialog(loadingDialog);
            IToastUtils.showMsg(SettingUnionActivity.this, getResources().getString(R.string.http_out_time));
        }    
    };
    
    /**
     * Loads the row texts in the background and appends them to the shared list on the main
     * thread, showing the loading animation meanwhile.
     */
    private class DataTask extends SafeAsyncTask<Integer, Integer, List<String>>
    {

        @Override
        protected void onPreExecute()
        {
            loadingAnim.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<String> doInBackground(Integer... arg0)
        {
            List<String> result = new ArrayList<String>();
            // Resources are read here, on the worker thread. The loop copies the array into a
            // fresh list that onPostExecute merges into mDataList.
            String[] paramStringArray = getResources().getStringArray(R.array.union_item);
            for(int i=0;i<paramStringArray.length;i++){
                result.add(paramStringArray[i]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<String> result)
        {
            loadingAnim.setVisibility(View.GONE);
            // addAll appends rather than replaces. onCreate runs the task once, so each entry
            // appears once.
            mDataList.addAll(result);
            mDataAdapter.notifyDataSetChanged();
        }

    }

    private class DataAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<String> mDataList;

        public DataAdapter(Context context, List<String> dataList)
        {
            mDataList = dataList;
            mInflater = LayoutInflater.from(SettingUnionActivity.this);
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

        /**
         * Reuses the holder stored in the view's tag when a row is recycled. This avoids repeating
         * findViewById for every row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CityViewHolder vHolder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.setting_location_area_item, parent, false);
                vHolder = new CityViewHolder();
                vHolder.TxtCityName = (TextView) convertView.findViewById(R.id.area);
                vHolder.selected = (ImageView)convertView.findViewById(R.id.selected);
                convertView.setTag(vHolder);
            }
            else
            {
                vHolder = (CityViewHolder) convertView.getTag();
            }
            String pair = (String) getItem(position);
            vHolder.TxtCityName.setText(pair);
            // The selected state is set on both branches, because a recycled row may still carry
            // the tick from the row it showed before. A null saved union matches no row.
            if( pair.equals(BangApplication.getApplication().myPreference.getUnion()) ){
                vHolder.selected.setSelected(true);
            }else{
                vHolder.selected.setSelected(false);
            }
            return convertView;
        }
    }

    /**
     * Caches the two child views of one row layout so getView can look them up once per inflated
     * row.
     */
    private static class CityViewHolder
    {
        public TextView TxtCityName;
        
        public ImageView selected;
    }
}
