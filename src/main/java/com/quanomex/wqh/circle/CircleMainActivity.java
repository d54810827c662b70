/*
 * Shows three tabs of circle posts, each a pull-to-refresh XListView in a ViewPager, and lets the
 * user open, chat about, edit, delete or collect a post. Tabs are numbered 1 to 3 throughout: the
 * number picks the page, list, adapter and loading spinner, and minus 2 gives the server type
 * filter. onCreateView builds the tabs and pages, then fires one loadInfo per tab. Each loadInfo
 * posts to the list endpoint and writes the answer into that tab's list in place, which the tab's
 * adapter reads directly. The last tapped post is kept in a static field that getData returns.
 */
package com.quanomex.wqh.circle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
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
import com.quanomex.wqh.chat.ChatMemeryHelper;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.login.LoginActivity;
import com.quanomex.wqh.shop.GoodsDetails;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.utils.DateUtil;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import edu.hust.ui.base.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.simonvt.numberpicker.CommonLoadingAnim;
import net.simonvt.numberpicker.CommonTabViewPager;
import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CircleMainActivity extends Fragment {

    private CommonTabViewPager tabViewPager;
    private ViewPager viewPager;
    /**
     * Final and kept across view recreation, so initTabTitle clears it before adding the three
     * titles again.
     */
    private final ArrayList<View> mTitleViews = new ArrayList<View>();
    private ViewPagerAdapter viewPagerAdapter;
    private MainScreenActivity mActivity;
    private List<View> pagerListView;

    private XListView listView1;
    private XListView listView2;
    private XListView listView3;
    private CircleListAdapter adapter1;
    private CircleListAdapter adapter2;
    private CircleListAdapter adapter3;

    /**
     * One-shot flags, one per tab, that loadInfo clears the first time it shows that tab's
     * spinner.
     */
    private Boolean showLoading1 = true;
    private Boolean showLoading2 = true;
    private Boolean showLoading3 = true;

    private LoadingDialog loadingDialog;
    /**
     * Each adapter holds a reference to one of these lists, so they must be changed in place and
     * never replaced by new objects, or the adapters would stop seeing updates.
     */
    private ArrayList<CircleBean> circleList1;
    private ArrayList<CircleBean> circleList2;
    private ArrayList<CircleBean> mCircleBeanList3;

    private ImageLoader mImageLoader;
    /**
     * Static, so it is shared by every instance of this fragment and outlives it; it holds the
     * post from the most recent row tap.
     */
    private static CircleBean cBean;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainScreenActivity, or this cast throws ClassCastException.
        mActivity = (MainScreenActivity) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.circle_main_activity, container, false);

        tabViewPager = (CommonTabViewPager) contentView.findViewById(R.id.scroll_pager);
        // The pager is found inside the tab widget, not in the fragment layout root.
        viewPager = (ViewPager) tabViewPager.findViewById(R.id.common_viewpager);
        loadingDialog = new LoadingDialog(mActivity);
        mImageLoader = ImageLoader.getInstance();

        // Both init steps must run before setTitleViews, the pager adapter and loadInfo, which
        // read mTitleViews, pagerListView and the list views they fill.
        initTabTitle();

        initPagerListView();

        tabViewPager.setTitleViews(mTitleViews);

        viewPagerAdapter = new ViewPagerAdapter(pagerListView);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(0);
        // Tab numbers 1, 2 and 3 are sent with type -1 (no filter), 0 and 1, the same values that
        // cirIndex - 2 gives on refresh and load more; each first page asks for 10 rows.
        loadInfo(-1, -1, 1, 10);
        loadInfo(0, -1, 2, 10);
        loadInfo(1, -1, 3, 10);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a session lost while the fragment was paused sends the user
        // to the login screen and closes the host activity.
        if (!BangApplication.getApplication().myPreference.getHasLogin()) {
            mActivity.finish();
            startActivity(new Intent(mActivity, LoginActivity.class));
        }
    }

    private void initTabTitle() {
        mTitleViews.clear();
        final TextView tab1 = getTitlTextView();
        final TextView tab2 = getTitlTextView();
        final TextView tab3 = getTitlTextView();
        tab1.setText(R.string.circle_main_tab_title_1);
        tab2.setText(R.string.circle_main_tab_title_2);
        tab3.setText(R.string.circle_main_tab_title_3);
        mTitleViews.add(tab1);
        mTitleViews.add(tab2);
        mTitleViews.add(tab3);
    }

    private TextView getTitlTextView() {
        // Builds a centered tab title of 14 sp that fills its cell; the three tabs differ only in
        // their text.
        final TextView textView = new TextView(mActivity);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setTextSize(14f);
        return textView;
    }

    @SuppressLint("InflateParams")
    private void initPagerListView() {
        pagerListView = new ArrayList<View>();
        // Inflated with no parent because the pager adapter attaches the pages later; each page
        // gets its own list view and its own loading spinner from the same layout.
        final View page1 = LayoutInflater.from(mActivity).inflate(R.layout.circle_main_tab_fragment, null);
        final View page2 = LayoutInflater.from(mActivity).inflate(R.layout.circle_main_tab_fragment, null);
        final View page3 = LayoutInflater.from(mActivity).inflate(R.layout.circle_main_tab_fragment, null);
        pagerListView.add(page1);
        pagerListView.add(page2);
        pagerListView.add(page3);

        circleList1 = new ArrayList<CircleBean>();
        circleList2 = new ArrayList<CircleBean>();
        mCircleBeanList3 = new ArrayList<CircleBean>();
        adapter1 = new CircleListAdapter(mActivity, circleList1);
        adapter2 = new CircleListAdapter(mActivity, circleList2);
        adapter3 = new CircleListAdapter(mActivity, mCircleBeanList3);

        listView1 = (XListView) page1.findViewById(R.id.listview);
        listView2 = (XListView) page2.findViewById(R.id.listview);
        listView3 = (XListView) page3.findViewById(R.id.listview);
        // Both pull down (refresh) and pull up (load more) are enabled on every tab.
        listView1.setPullLoadEnable(true);
        listView1.setPullRefreshEnable(true);
        listView2.setPullLoadEnable(true);
        listView2.setPullRefreshEnable(true);
        listView3.setPullLoadEnable(true);
        listView3.setPullRefreshEnable(true);
        listView1.setAdapter(adapter1);
        listView2.setAdapter(adapter2);
        listView3.setAdapter(adapter3);
        // Each listener is built with its tab number so a single class can serve all three lists.
        listView1.setXListViewListener(new MyXListViewListener(1));
        listView2.setXListViewListener(new MyXListViewListener(2));
        listView3.setXListViewListener(new MyXListViewListener(3));
        listView1.setOnItemClickListener(new ListItemClickListener(1));
        listView2.setOnItemClickListener(new ListItemClickListener(2));
        listView3.setOnItemClickListener(new ListItemClickListener(3));
    }

    /**
     * Maps a row tap to the post under it and opens either the goods detail screen or the circle
     * detail screen.
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        private int cirIndex;

        public ListItemClickListener(int cirIndex) {
            this.cirIndex = cirIndex;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // For a tab number outside 1 to 3, arr stays this new empty list and the guard below
            // returns.
            ArrayList<CircleBean> arr = new ArrayList<CircleBean>();
            if (cirIndex == 1) {
                arr = circleList1;
            } else if (cirIndex == 2) {
                arr = circleList2;
            } else if (cirIndex == 3) {
                arr = mCircleBeanList3;
            }
            // Taps on a tab with no data, or on the list's header row (position 0), are ignored, so
            // arr.get is never called on an empty list or with index -1.
            if (arr == null || arr.size() == 0 || position < 1) return;
            // Subtracts 1 for the header row; the chosen post is saved in the static field so
            // getData returns it.
            cBean = arr.get(position - 1);
            // Type 2 posts carry a goods record in their content: it is turned into JSON, parsed
            // as a ClassBean, and its id is passed to GoodsDetails as param_id.
            if (cBean != null && cBean.getType() == 2) {
                String string2Json = AppUtils.string2Json(cBean.getContent().toString());
                ClassBean bean = AppUtils.getBean(string2Json, ClassBean.class);
                Intent in = new Intent(mActivity, GoodsDetails.class);
                in.putExtra("param_id", bean.id);
                startActivity(in);
            } else {
                // No extras are put on this intent; the tapped post is reachable only through
                // getData.
                Intent intent = new Intent(mActivity, CircleDetailActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the post from the latest row tap, or null if no row has been tapped since the class
     * was loaded.
     */
    public static CircleBean getData() {
        return cBean;
    }

    /**
     * Turns pull gestures on one tab into loadInfo calls for that same tab.
     */
    public class MyXListViewListener implements XListView.IXListViewListener {
        private int cirIndex;

        public MyXListViewListener(int cirIndex) {
            this.cirIndex = cirIndex;
        }

        @Override
        public void onRefresh() {
            // Refresh sends a limit of 0 with the tab's type; for tab 2 that is loadInfo(0, -1, 2,
            // 0).
            loadInfo(cirIndex - 2, -1, cirIndex, 0);
        }

        @Override
        public void onLoadMore() {
            // Stays -1 only for a tab number outside 1 to 3.
            int index = -1;
            switch (cirIndex) {
                case 1:
                    index = circleList1.size();
                    break;
                case 2:
                    index = circleList2.size();
                    break;
                case 3:
                    index = mCircleBeanList3.size();
                    break;
            }
            // The answer replaces the list, so the rows shown plus the first load's page of 10 are
            // asked for. For example, after 10 items are loaded, 20 is sent.
            loadInfo(cirIndex - 2, -1, cirIndex, index + 10);
        }
    }

    /**
     * Requests one tab's posts; type -1 means no type filter, offset is sent as limit, and index
     * -1 makes a good answer replace the tab's list instead of adding to it.
     */
    private void loadInfo(int type, int index, final int cirIndex, int offset) {

        // Tab numbers 1 to 3 map to pages 0 to 2; a value outside that range makes get throw.
        final CommonLoadingAnim loadingView = (CommonLoadingAnim) pagerListView.get(cirIndex - 1).findViewById(R.id.loading);
        // Each tab's spinner is shown only for that tab's request, and while its flag is still
        // true. Clearing the flag limits this to one time per tab.
        if (showLoading1 && cirIndex == 1) {
            loadingView.setVisibility(View.VISIBLE);
            showLoading1 = false;
        } else if (showLoading2 && cirIndex == 2) {
            loadingView.setVisibility(View.VISIBLE);
            showLoading2 = false;
        } else if (showLoading3 && cirIndex == 3) {
            loadingView.setVisibility(View.VISIBLE);
            showLoading3 = false;
        }
        RequestParams params = HttpUtils_2.constructDefaultParam(mActivity);
        // The type key is left out completely for -1, which gives the unfiltered first tab.
        if (type != -1) {
            params.put("type", type);
        }
        // Sent as limit: 10 on first load, 0 on refresh, the list size plus 10 on load more.
        params.put("limit", offset);

        HttpUtils_2.post(InterFaceUrls.CIRCLE_GET_LIST, params, new JsonHttpResponseHandlerProxy() {

            @Override
            public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Both pull indicators are stopped before the state is checked, so they end
                    // whatever the server answers.
                    if (cirIndex == 1) {
                        listView1.stopRefresh();
                        listView1.stopLoadMore();
                    } else if (cirIndex == 2) {
                        listView2.stopRefresh();
                        listView2.stopLoadMore();
                    } else if (cirIndex == 3) {
                        listView3.stopRefresh();
                        listView3.stopLoadMore();
                    }
                    // Only a state of "1" counts as success; a missing key makes getString throw,
                    // which is handled by the catch below.
                    if (response.getString("state").equals("1")) {
                        JSONArray jsonArray = response.getJSONArray("result");
                        // A TypeToken is needed so Gson keeps the element type of the generic
                        // list.
                        List<CircleBean> retList = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<CircleBean>>() {
                        }.getType());

                        // 添加会话到缓存
                        for(CircleBean cbean : retList){
                            // The phone number is the key, and the same value is what the
                            // adapter's chat button passes to ChatActivity as userId.
                            ChatMemeryHelper.addData(cbean.getPhone(),cbean.getAvatar(),cbean.getName());
                        }

                        switch (cirIndex) {
                            case 1:
                                // Every caller in this class passes index -1, so each good answer
                                // clears the list before adding the new rows.
                                if (index == -1) {
                                    circleList1.clear();
                                }
                                circleList1.addAll(retList);
                                adapter1.notifyDataSetChanged();
                                break;
                            case 2:
                                if (index == -1) {
                                    circleList2.clear();
                                }
                                circleList2.addAll(retList);
                                adapter2.notifyDataSetChanged();
                                break;
                            case 3:
                                if (index == -1) {
                                    mCircleBeanList3.clear();
                                }
                                mCircleBeanList3.addAll(retList);
                                adapter3.notifyDataSetChanged();
                                break;
                        }
                        // The spinner is hidden on each path: success, a non-1 state, an
                        // exception, and a network failure.
                        loadingView.setVisibility(View.GONE);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        // Shows the server's own msg text when the state is not "1".
                        IToastUtils.showMsg(mActivity, response.getString("msg"));
                    }
                } catch (Exception e) {
                    // Reached on JSON parsing errors, such as a missing result array or fields
                    // Gson cannot map to CircleBean.
                    loadingView.setVisibility(View.GONE);
                    IToastUtils.showMsg(mActivity, "数据异常");
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The failure path stops the same indicators as success, so a pull gesture never
                // stays stuck.
                if (cirIndex == 1) {
                    listView1.stopRefresh();
                    listView1.stopLoadMore();
                } else if (cirIndex == 2) {
                    listView2.stopRefresh();
                    listView2.stopLoadMore();
                } else if (cirIndex == 3) {
                    listView3.stopRefresh();
                    listView3.stopLoadMore();
                }
                loadingView.setVisibility(View.GONE);
                IToastUtils.showMsg(mActivity, "网络连接异常");
            }
        });
    }

    /**
     * Renders rows from a list it shares with the fragment; it never copies it, so
     * notifyDataSetChanged picks up changes that loadInfo and deletComplete make.
     */
    private class CircleListAdapter extends BaseAdapter {
        private final ArrayList<CircleBean> circleBeanList;
        private final LayoutInflater mInflater;

        public CircleListAdapter(Context context, ArrayList<CircleBean> circleBeanList) {
            this.circleBeanList = circleBeanList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count is the list size; XListView's header row is not counted here, which is why
            // the click handler subtracts 1.
            return circleBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return circleBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CircleListViewHolder vHolder;
            // A recycled row already holds its view holder in its tag, so the findViewById lookups
            // are skipped.
            if (convertView != null) {
                vHolder = (CircleListViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.circle_main_list_item, parent, false);
                vHolder = new CircleListViewHolder();
                vHolder.headImage = (RoundImageView) convertView.findViewById(R.id.head);
                vHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                vHolder.timeView = (TextView) convertView.findViewById(R.id.time);
                vHolder.summaryView = (TextView) convertView.findViewById(R.id.summary);
                vHolder.desView = (TextView) convertView.findViewById(R.id.des);
                vHolder.classImage = (ImageView) convertView.findViewById(R.id.image_class);
                vHolder.talkLayout = (LinearLayout) convertView.findViewById(R.id.talk);
                vHolder.editLayout = (LinearLayout) convertView.findViewById(R.id.edit);
                vHolder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.delet);
                vHolder.collectionBox = (CheckBox) convertView.findViewById(R.id.collection_icon);
                convertView.setTag(vHolder);
            }
            // This local shadows the static cBean, so drawing rows never changes what getData
            // returns.
            final CircleBean cBean = (CircleBean) getItem(position);
            final CircleListViewHolder holder = vHolder;
            // Listeners are set again on every call because a recycled row must act on the post it
            // now shows, not the one it showed before.
            vHolder.collectionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    System.out.println("加入收藏");
                    // The stored collect flag is flipped as soon as the request is sent, before
                    // any answer comes back: 1 becomes 0 and anything else becomes 1.
                    collect(cBean.getId(), holder.collectionBox);
                    if (cBean.getCollect() == 1) {
                        circleBeanList.get(position).setCollect(0);
                    } else {
                        circleBeanList.get(position).setCollect(1);
                    }
                }
            });
            mImageLoader.displayImage(cBean.getAvatar(), vHolder.headImage);
            if (cBean.getType() == 2) {
                vHolder.classImage.setVisibility(View.VISIBLE);
                // Content is written out as JSON and read back as a ClassBean, then cached on the
                // post with setClassBean.
                String string = new Gson().toJson(cBean.getContent());
                ClassBean cb = new Gson().fromJson(string, new TypeToken<ClassBean>() {
                }.getType());
                cBean.setClassBean(cb);
                if (cBean.getClassBean() != null) {
                    // The goods picture is loaded only when its URL is non-null and non-empty.
                    if (cBean.getClassBean().pic != null && cBean.getClassBean().pic.length() > 0) {
                        mImageLoader.displayImage(cBean.getClassBean().pic, vHolder.classImage);
                    }
                    vHolder.summaryView.setText(cBean.getClassBean().title);
                    // Two tabs and a space start the text as an indent.
                    vHolder.desView.setText("\t \t" + cBean.getClassBean().content);
                }
            } else {
                vHolder.classImage.setVisibility(View.GONE);
                vHolder.summaryView.setText(cBean.getTitle());
                vHolder.desView.setText("\t \t" + cBean.getContent());
            }
            // The stored user id must parse as an int, or this throws NumberFormatException; a
            // post by the current user shows edit and delete and hides chat, and any other post
            // shows only chat.
            if (cBean.getUser_id() == Integer.parseInt(BangApplication.getApplication().myPreference.getUserId())) {
                vHolder.talkLayout.setVisibility(View.GONE);
                vHolder.editLayout.setVisibility(View.VISIBLE);
                vHolder.deleteLayout.setVisibility(View.VISIBLE);
            } else {
                vHolder.talkLayout.setVisibility(View.VISIBLE);
                vHolder.editLayout.setVisibility(View.GONE);
                vHolder.deleteLayout.setVisibility(View.GONE);
            }
            // Posts by the current user show a fixed label in place of the author's name.
            if (cBean.getUser_id() == Integer.parseInt(BangApplication.getApplication().myPreference.getUserId())) {
                vHolder.titleView.setText("我");
            } else {
                vHolder.titleView.setText(cBean.getName());
            }
            // updated_at is in seconds; 1000L makes the product a long, so 3,000,000 seconds gives
            // 3,000,000,000 ms with no int overflow.
            vHolder.timeView.setText(DateUtil.getDaysBeforeNow(new Date(cBean.getUpdated_at() * 1000L)));
            // The checkbox reads isCollect, while the click handler above reads and writes
            // getCollect and setCollect.
            vHolder.collectionBox.setChecked(cBean.isCollect() == 1 ? true : false);
            // 会话
            vHolder.talkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a chat keyed by the author's phone number.
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    intent.putExtra("userId", cBean.getPhone());
                    startActivity(intent);
                }
            });
            // 编辑
            vHolder.editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the whole post to the send screen under extra_msg for editing.
                    Intent intent = new Intent(mActivity, CircleSendActivity.class);
                    intent.putExtra("extra_msg", cBean);
                    startActivity(intent);
                }
            });
            // 删除
            vHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal from the lists happens only after the server confirms, in
                    // deletComplete.
                    delet(cBean.getId());
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's views so recycled rows need no view lookups.
     */
    private static class CircleListViewHolder {
        public RoundImageView headImage;
        public TextView titleView;
        public TextView timeView;
        public TextView summaryView;
        public TextView desView;
        public LinearLayout talkLayout;
        public CheckBox collectionBox;
        public ImageView classImage;
        public LinearLayout editLayout;
        public LinearLayout deleteLayout;
    }

    /**
     * Asks the server to toggle collection of post bid, showing the shared loading dialog until an
     * answer or failure arrives.
     */
    private void collect(int bid, final CheckBox checkBox) {
        RequestParams params = HttpUtils_2.constructDefaultParam(mActivity);
        // The type value is fixed to supply_demand, and the post id goes in type_id.
        params.put("type", "supply_demand");
        params.put("type_id", bid);
        // loadingDialog is set in onCreateView, so this null check only matters if collect runs
        // earlier.
        if (loadingDialog != null) {
            loadingDialog.setMsg("正在收藏");
            loadingDialog.show();
        }
        HttpUtils_2.post(InterFaceUrls.CIRCLE_COLLECT, params, new JsonHttpResponseHandlerProxy() {
            @Override
            public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
                try {
                    System.out.println(response.toString());
                    String state = response.getString("state");
                    // The value is thrown away, but a reply with no msg key throws here and ends
                    // in the error toast even when state is "1".
                    response.getString("msg");
                    if (state.equals("1")) {
                        Utils.dismissDialog(loadingDialog);
                        IToastUtils.showMsg(mActivity, "操作成功");
                    } else {
                        Utils.dismissDialog(loadingDialog);
                        IToastUtils.showMsg(mActivity, "请求异常");
                    }
                } catch (Exception e) {
                    Utils.dismissDialog(loadingDialog);
                    IToastUtils.showMsg(mActivity, "请求异常");
                }
            }

            @Override
            public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utils.dismissDialog(loadingDialog);
                IToastUtils.showMsg(mActivity, "网络连接异常");
            }
        });
    }

    /**
     * Deletes post id on the server, then drops it from the local lists only if state is "1".
     */
    private void delet(final int id) {
        RequestParams params = HttpUtils_2.constructDefaultParam(mActivity);
        params.put("id", id);
        if (loadingDialog != null) {
            loadingDialog.setMsg("正在删除");
            loadingDialog.show();
        }
        HttpUtils_2.post(InterFaceUrls.CIRCLE_DELET, params, new JsonHttpResponseHandlerProxy() {
            @Override
            public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
                System.out.println("删收藏" + response.toString());
                try {
                    response.toString();
                    String state = response.getString("state");
                    if (state.equals("1")) {
                        Utils.dismissDialog(loadingDialog);
                        IToastUtils.showMsg(mActivity, "删除成功");
                        // Runs only on a confirmed delete; a failed request leaves the lists
                        // untouched.
                        deletComplete(id);
                    } else {
                        Utils.dismissDialog(loadingDialog);
                        IToastUtils.showMsg(mActivity, "请求异常");
                    }
                } catch (Exception e) {
                    Utils.dismissDialog(loadingDialog);
                    IToastUtils.showMsg(mActivity, "请求异常");
                }
            }

            @Override
            public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utils.dismissDialog(loadingDialog);
                IToastUtils.showMsg(mActivity, "网络连接异常");
            }
        });
    }

    /**
     * A post can be in more than one tab's list, since the first tab has no type filter, so all
     * three lists are searched.
     */
    private void deletComplete(int id) {
        // The loop breaks right after removing, so only the first matching row is removed, and the
        // index shift from remove is never hit.
        for (int i = 0; i < circleList1.size(); i++) {
            if (circleList1.get(i).getId() == id) {
                circleList1.remove(i);
                adapter1.notifyDataSetChanged();
                break;
            }
        }
        for (int i = 0; i < circleList2.size(); i++) {
            if (circleList2.get(i).getId() == id) {
                circleList2.remove(i);
                adapter2.notifyDataSetChanged();
                break;
            }
        }
        for (int i = 0; i < mCircleBeanList3.size(); i++) {
            if (mCircleBeanList3.get(i).getId() == id) {
                mCircleBeanList3.remove(i);
                adapter3.notifyDataSetChanged();
                break;
            }
        }
    }
}
