/*
 * Pages through a fixed list of prebuilt views, adding a view to the ViewPager when its page is
 * created and removing it when the page is destroyed.
 */
package com.quanomex.wqh.circle;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	
	
	//界面列表  
    private List<View> pagerListView;  

    /**
     * The list is stored as given; the page count and positions follow it, so later changes need
     * notifyDataSetChanged.
     */
    public ViewPagerAdapter(List<View> list){  
        pagerListView = list;  
    } 
    
    
    /**
     * 销毁position位置的界面
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {  
        container.removeView(pagerListView.get(position));  
    } 
    
	
    @Override
    public void finishUpdate(View container) {  

    } 
    
    
    //获取当前窗口界面的总个数  
    @Override
    public int getCount() {  
        return pagerListView.size();  
    }  
    
    
    /**
     *初始化position位置的界面 
     */
    @Override
    public Object instantiateItem(View container, int position) {  
        ((ViewPager)container).addView(pagerListView.get(position));  
        // The view itself is the page key, which isViewFromObject compares by identity.
        return pagerListView.get(position);   
    } 
    
    
    
    /**
     * 判断是否由对象生成界面  
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {  
        // A key that is not a View never matches.
        return (object instanceof View) && (object == view);
       }  
    
    
    
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {  

    }  
    
    
    @Override
    public Parcelable saveState() {  
        // Returning null saves no page state, and restoreState ignores what it is given.
        return null;  
    }  
    
    
    
    @Override
    public void startUpdate(View container) {  

    } 
}
