/*
 * Hosts two chat tabs, the message list and the friends list, in R.id.id_content and switches
 * between them with setTabSelection, which also marks the matching item on the host's title bar.
 * onAttach keeps the host as MainScreenActivity and onCreateView takes the child fragment manager
 * and shows tab 1, so the host must be attached before any tab switch. onDetach clears the support
 * Fragment's child manager field by reflection.
 */
package com.quanomex.wqh.chat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanomex.wqh.R;
import com.quanomex.wqh.index.MainScreenActivity;

import java.lang.reflect.Field;

/**
 * 聊天
 */
public class ChatMainActivity extends Fragment {

    /**
     * Set in onAttach; the cast means the host must be a MainScreenActivity, and setTabSelection
     * uses its title bar.
     */
    private MainScreenActivity mActivity;
    
    /**
     * Null until the first tab is shown, which decides between add and replace.
     */
    public Fragment mCurrentFragment;
    public ChatMsgListFragment mTab1;
    public ChatFriendsListFragment mTab2;

    /**
     * Fragment管理器
     */
    private FragmentManager fragmentManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainScreenActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.chat_main_activity, container, false);
        // 加载Fragment
        fragmentManager = getChildFragmentManager();
        // The message list tab is shown first.
        setTabSelection(1);
        return contentView;
    }

    /**
     * Index 1 is the message list and 2 the friends list, with title bar item index-1; any other
     * value leaves the begun transaction uncommitted and changes nothing.
     */
    public void setTabSelection(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (index) {
            case 1:
                mActivity.mTitleBar.setItemSelected(0);
                if (mTab1 == null) {
                    // 如果mTab1为空，则创建一个并添加到界面上
                    mTab1 = new ChatMsgListFragment();
                    
                }
                if (mCurrentFragment == null) {
                    transaction.add(R.id.id_content, mTab1);
                } else {
                    transaction.replace(R.id.id_content, mTab1);
                }
                mCurrentFragment = mTab1; 
                // Allows the switch even after the host's state has been saved, at the cost of
                // losing this change if that state is restored.
                transaction.commitAllowingStateLoss();
                break;
            case 2:
                mActivity.mTitleBar.setItemSelected(1);
                if (mTab2 == null) {
                    // 如果mTab2为空，则创建一个并添加到界面上
                    mTab2 = new ChatFriendsListFragment();
                }
                if (mCurrentFragment == null) {
                    transaction.add(R.id.id_content, mTab2);
                } else {
                    transaction.replace(R.id.id_content, mTab2);
                }
                mCurrentFragment = mTab2;
                transaction.commitAllowingStateLoss();
                break;
			default:
				break;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clearing the private field lets getChildFragmentManager build a new manager on
            // reattach instead of reusing the one tied to the old activity; if the field is
            // missing a RuntimeException is thrown.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
