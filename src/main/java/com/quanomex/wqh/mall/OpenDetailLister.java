/*
 * A click listener that opens GoodsDetails for one item. It keeps the context and id given to its
 * constructor and passes the id as the "param_id" extra.
 */
package com.quanomex.wqh.mall;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quanomex.wqh.shop.GoodsDetails;

public class OpenDetailLister implements View.OnClickListener {

    private Context context;
    private int id;
    public OpenDetailLister(Context context,int id){
        this.context=context;
        this.id=id;
    }

    @Override
    public void onClick(View view) {
        Intent intent=new Intent(context, GoodsDetails.class);
        System.out.println(id);
        // GoodsDetails reads this value under the key "param_id".
        intent.putExtra("param_id",id);
        context.startActivity(intent);
    }
}
