/*
 * A ListView subclass whose three constructors only pass their arguments to ListView, so it can be
 * declared in layouts like a plain list.
 */
package com.quanomex.wqh.mall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class UpFreshListView extends ListView {

    public UpFreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UpFreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpFreshListView(Context context) {
        super(context);
    }

}
