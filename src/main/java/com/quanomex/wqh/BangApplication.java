/*
 * Process-wide Application that initializes the crash handler, the chat SDK and the image loader,
 * then exposes static access to itself and its context. attachBaseContext runs first and fills the
 * statics and the preference store, so onCreate and any later caller can rely on them. Version
 * info is loaded lazily from PackageManager and cached in statics. Contact list, logout and
 * credential calls are all passed straight through to the shared hxSDKHelper.
 */
package com.quanomex.wqh;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.easemob.EMCallBack;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.quanomex.wqh.chat.util.DemoHXSDKHelper;
import com.quanomex.wqh.chat.util.User;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BangApplication extends Application {
   
    /**
     * Set in attachBaseContext, so it is null only before the Application is attached.
     */
    private static Context sContext;
    private static BangApplication _instance;
    /**
     * -1000 marks the value as not loaded yet; getVersionCode reloads while the field still holds
     * it.
     */
    private static int versionCode = -1000;
    private static String verionName = null;
    /**
     * Built at class load and shared statically; every chat-related method below delegates to it.
     */
    public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
    public MyPreference myPreference;
    private static final int osType = 0;
    /**
     * Static guard, so the image loader, chat helper and listener setup in onCreate happen at most
     * once per process.
     */
    private static boolean mIsInit = false;
    
    public static Context getAppContext() {
	return sContext;
    }
    
    public final int getOsType() {
	return osType;
    }

    /**
     * First call sees -1000, runs initVersionLogic and returns pi.versionCode; later calls skip
     * the lookup.
     */
    public final int getVersionCode() {
    	if (versionCode == -1000)
    		initVersionLogic();
    	return versionCode;
    }

	public final String getVersionName() {
    	if (verionName == null)
    		initVersionLogic();
    	return verionName;
    }
	
	/**
	 * One PackageManager query fills both fields, using sContext, so attachBaseContext must
	 * already have run. If the lookup throws, both fields keep their sentinels and the next getter
	 * call tries again.
	 */
	private void initVersionLogic() {
		try {
			final PackageInfo pi = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
			versionCode = pi.versionCode;
			verionName = pi.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
		}
	}
    
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		
		sContext = this;
		myPreference = MyPreference.getInstance(this);
		_instance = this;
	}
	

    @Override
    public void onCreate(){
    	super.onCreate();
    	// Installed before the SDK setup so that a crash during later init reaches the
    	// process-wide handler, which logs out of chat and restarts SplashActivity.
    	UnCatchException.getInstance(this);
    	
        // Sits outside the mIsInit guard, so it runs on every onCreate.
        EMChat.getInstance().init(getAppContext());  
    	if (!mIsInit) {
    	    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
    	    // the cost of alpha; images are cached both in memory and on disk.
    	    DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
    		    .cacheInMemory(true).cacheOnDisk(true)
    		    .considerExifParams(true)
    		    .imageScaleType(ImageScaleType.EXACTLY)
    		    .bitmapConfig(Bitmap.Config.RGB_565).build();
    	    // LIFO loads the most recently requested image first; loader threads run at
    	    // NORM_PRIORITY - 2 (3); disk cache file names are MD5 hashes of the URL.
    	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
    		    sContext).defaultDisplayImageOptions(defaultOptions)
    		    .threadPriority(Thread.NORM_PRIORITY - 2)
    		    .denyCacheImageMultipleSizesInMemory()
    		    .discCacheFileNameGenerator(new Md5FileNameGenerator())
    		    .tasksProcessingOrder(QueueProcessingType.LIFO).build();
    	    ImageLoader.getInstance().init(config);
    	 // 初始化环信SDK
    	    hxSDKHelper.onInit(sContext);
    	    // Set only after the loader and the chat helper are ready, so a throw before this line
    	    // leaves the guard false.
    	    mIsInit = true;
    	    EMChatManager.getInstance().addConnectionListener(new ConnectionListener() {
			
			@Override
			public void onReConnecting() {
				
			}
			
			@Override
			public void onReConnected() {
			}
			
			@Override
			public void onDisConnected(String arg0) {
			}
			
			@Override
			public void onConnecting(String arg0) {
				
			}
			
			@Override
			public void onConnected() {
				
			}
		});
    	}
    	// Runs on every onCreate, whether or not the guarded block ran.
    	loginMethod();
    }

    /**
     * Looks up this process's name by its pid and compares it, ignoring case, with the app's
     * package name.
     */
    private void loginMethod(){
    	sContext = this;
    	int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);
        if (processAppName != null && !processAppName.equalsIgnoreCase("com.quanomex.wqh")) {
        	
        }
    }

    /**
     * Linear scan of the running processes; returns the name of the first entry whose pid matches,
     * or null if none does.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("rawtypes")
		List l = am.getRunningAppProcesses();
        @SuppressWarnings("rawtypes")
		Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
  }
    
    /**
     * Null until attachBaseContext has run.
     */
    public static BangApplication getApplication(){
   	 return _instance;
   }

   /**
    * Delegates to the shared helper, so every caller sees the same map.
    */
   public Map<String, User> getContactList() {
       return hxSDKHelper.getContactList();
   }

   public void setContactList(Map<String, User> contactList) {
       hxSDKHelper.setContactList(contactList);
   }

   public void logout(EMCallBack emCallBack) {
       hxSDKHelper.logout(emCallBack);
   }
   
   public void setUserName(String username){
       hxSDKHelper.setHXId(username);
   }
   
   public void setPassword(String pwd){
       hxSDKHelper.setPassword(pwd);
   }
    
}
