/*
 * Popup menu with two rows that open the add-friend or create-group chat screens from the given
 * context, then closes itself after any tap.
 */
package com.quanomex.wqh.index;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ui.ChatAddFriendsActivity;
import com.quanomex.wqh.chat.ui.ChatCreateGroupActivity;

import edu.hust.ui.base.AbsPopupWindow;

/**
 * 聊天popupwindow菜单
 *
 */
class ChatPopupMenu extends AbsPopupWindow implements View.OnClickListener {

    /**
     * Used only to start the two screens; unlike CategoryPopupMenu it is never cast.
     */
    private Context context;

    public ChatPopupMenu(Context context, View anchor) {
        super(anchor, false, true, anchor.getResources().getDrawable(R.drawable.pop_arrow), true);
        this.context = context;
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.layout_1:
            	intent = new Intent(context, ChatAddFriendsActivity.class);
            	context.startActivity(intent);
                break;
            case R.id.layout_2:
                intent = new Intent(context, ChatCreateGroupActivity.class);
                context.startActivity(intent);
                break;
        }
        // Reached for every click, including ids not listed, so handleDismiss(300L) follows each
        // tap after any activity start.
        handleDismiss(300L);
    }

    protected void onCreate() {
        setAnimationStyle(R.style.Animations_PopDownMenu);
        LayoutInflater inflater = (LayoutInflater)mAnchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only layout_1 and layout_2 are wired here; other views in this layout get no listener
        // from this class.
        View view = inflater.inflate(R.layout.chat_main_pop_layout, null);
        view.findViewById(R.id.layout_1).setOnClickListener(this);
        view.findViewById(R.id.layout_2).setOnClickListener(this);
        setContentView(view);
    }
}
