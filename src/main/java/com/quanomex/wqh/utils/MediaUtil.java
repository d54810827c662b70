package com.quanomex.wqh.utils;

import android.net.Uri;

import com.quanomex.wqh.BangApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 多媒体相关工具类。
 *
 */
public class MediaUtil {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type) {
    	
        // The app's external cache directory, or its internal one when external storage is
        // unavailable (getExternalCacheDir then returns null).
        File mediaStorageDir = BangApplication.getAppContext().getExternalCacheDir();
        if (mediaStorageDir == null) {
            mediaStorageDir = BangApplication.getAppContext().getCacheDir();
        }
        // Timestamp to the second, so two files of one type made in the same second share a name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
}
