/** Stand-in for the WeChat open SDK's WXMediaMessage: the message a share request carries. */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

    /** What a message shares (a web page here). */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public String mediaTagName;
    public Bitmap thumbImage;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * The WeChat SDK compresses the bitmap into thumbData bytes; this stub only keeps the Bitmap.
     */
    public void setThumbImage(Bitmap thumb) {
        thumbImage = thumb;
    }
}
