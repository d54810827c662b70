/*
 * Holds server endpoints as string constants, each built by appending a fixed path to one base
 * address, plus three share-page prefixes on a separate host. Callers pass these strings straight
 * to the HTTP client. The share-page values end in "id=", so the caller appends the id value
 * itself.
 */
package com.quanomex.wqh.http;

/**
 * The constants built from BASE_URL are not compile-time constants, so they are computed when this
 * class is first loaded; the three share-page strings are plain literals and are copied into the
 * classes that use them.
 */
@SuppressWarnings("unused")
public class InterFaceUrls {	
	/**
	 * Read once from the system property wqh.base_url, falling back to the built-in address;
	 * setting the property after this class has loaded changes none of the URLs. LESSON_BUY and
	 * UPLOAD_ORDER resolve to the same /lesson/buy path, so requests through either reach one
	 * endpoint.
	 */
	private static final String BASE_URL = System.getProperty("wqh.base_url", "http://api.service.example/v1");
	//首页接口
	public static final String MAIN_BANNER = BASE_URL+"/pic/list";
	//首页黑点信息
	public static final String HOME_NEWS	= BASE_URL+"/article/list";
	//CCTV接口
	public static final String CCTV_URL = BASE_URL+"/link/list";
	//CCTV detail  URL
	public static final String CCTV_DETAIL = BASE_URL+"/link/detail";
	//公益信息接口
	public static final String GONGYI_INFO = BASE_URL+"/donation/list";
	//课程列表
	public static final String LESSON_LIST = BASE_URL+"/lesson/list";
	//课程详情
	public static final String LESSON_DETAIL = BASE_URL+"/lesson/detail";
	//首页Banner detail 接口
	public static final String BANNER_DETAIL = BASE_URL+"/pic/detail";
	//公益详情接口
	public static final String CHARITIES_DETAIL = BASE_URL+"/donation/detail";
	//CCTV 购买按钮接口
	public static final String LESSON_BUY = BASE_URL+"/lesson/buy";
	//支付宝支付 返回页
	public static final String PAY_PAGE= BASE_URL+"/pay/alipaywap/return";
	//公益购买
	public static final String DONATION = BASE_URL+"/donation/buy";
	//圈子列表
	public static final String CIRCLE_GET_LIST = BASE_URL+"/business/list";
	//圈子发帖
	public static final String CIRCLE_PUBLISH = BASE_URL+"/business/post";
	//圈子删除
	public static final String CIRCLE_DELET = BASE_URL+"/business/delete";
	//圈子编辑
	public static final String CIRCLE_EDIT = BASE_URL+"/business/edit";
	//圈子收藏
	public static final String CIRCLE_COLLECT = BASE_URL+"/user/collect";
	//版本检查升级
	public static final String CHECK_UPDATE = BASE_URL+"/update";
	//cctv注册接口
	public static final String SIGN_UP = BASE_URL+"/user/cctv";
	//退款
	public static final String REFUND	= BASE_URL+"/lesson/refund";
	//IPO信息
	public static final String IPO	= BASE_URL+"/star/market";
	//首页明星信息
	public static final String COMPANY_NEWS = BASE_URL+"/star/index";
	//发送验证码
	public static final String LOGIN_GET_NUM = BASE_URL+"/user/sms";	
	//注册验证
	public static final String LOGIN_VALIDATENUM = BASE_URL+"/user/signup";
	//收藏接口
	public static final String COLLECT = BASE_URL+"/business/collect";
	//登录
	public static final String LOGIN_SERVER = BASE_URL+"/user/login"; 
	//加入协会
	public static final String JOIN_UNION = BASE_URL+"/user/club";	
	//运营商接口
	public static final String OPERATOR_CARD = BASE_URL+"/company/list";
	//设置页面，获取用户信息
	public static final String SETTING_USER_INFO=BASE_URL+"/user/andinfo";
	//设置页面，更新用户信息
	public static final String SETTINGS_INFO=BASE_URL+"/user/edit";
	//设置页面，公司认证
	public static final String SETTINGS_COMPANY_AUTH=BASE_URL+"/company/auth";
	//我->订单
	public static final String ORDER_LIST=BASE_URL+"/order/list";
	//下单
	public static final String UPLOAD_ORDER = BASE_URL+"/lesson/buy";
	//上传图片
	public static final String UPLOAD_IMG = BASE_URL+"/user/upload";
	//账户热线分享页面
	public static final String HTML_NEWS =  "http://www.share.example/site/news?id=";
	//明星分享页面
	public static final String HTML_STAR = "http://www.share.example/site/star?id=";
	//行情分享页面
	public static final String HTML_MARKET = "http://www.share.example/site/market?id=";
	//上传通讯录
	public static final String UPLOAD_CONTACTS =BASE_URL+"/user/addressbook";
	//下载通讯录
	public static final String DOWNLOAD_CONTACTS = BASE_URL+"/user/downaddress";
	//聊天-查找群组
	public static final String SEARCH_CHAT_GROUP = BASE_URL+"/chat/findgroup";
	//聊天-创建群组
	public static final String CREATE_CHAT_GROUP = BASE_URL+"/chat/creategroup";
	//聊天-根据手机号获取用户信息
	public static final String GET_USERINFO_BY_PHONE = BASE_URL+"/user/infolist";
	//聊天-删除（群/好友）
	public static final String DELETE_GROUP = BASE_URL+"/chat/deletegroup";
	//加好友
	public static final String ADD_FRIEND =BASE_URL+"/friend/request";
	//文章详情
	public static final String ARTICLE=BASE_URL+"/article/detail";
}
