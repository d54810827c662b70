/** Stand-in for the Umeng share SDK's UMSocialService: holds the content to share; no share platform here. */
package com.umeng.socialize.controller;

import com.umeng.socialize.media.UMImage;

public class UMSocialService {

    private String shareContent;
    private UMImage shareMedia;

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setShareMedia(UMImage media) {
        shareMedia = media;
    }
}
