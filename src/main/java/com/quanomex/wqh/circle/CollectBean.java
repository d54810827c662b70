/*
 * Models a list reply: a state code, a message and CircleBean results.
 */
package com.quanomex.wqh.circle;

import com.quanomex.wqh.bean.CircleBean;

import java.util.List;

public class CollectBean {
public int state;
public String msg;
public List<CircleBean> result;

}
