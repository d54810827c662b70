/*
 * Shared string keys for the chat module, including two item usernames, an account-removed key,
 * and message attribute names for voice and video calls.
 */
package com.quanomex.wqh.chat.util;

public class Constant {
	
	//new friends
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    
    public static final String GROUP_USERNAME = "item_groups";
    
    public static final String ACCOUNT_REMOVED = "account_removed";
    //语音/视频通话消息属性
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    
   
}
