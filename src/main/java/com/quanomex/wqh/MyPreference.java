/*
 * Persists the signed-in user's login, profile and enterprise fields in one private
 * SharedPreferences file, behind a lazily created singleton. Each value has a getter that returns
 * a default when the key is absent and a setter that opens its own editor and commits at once.
 * String defaults are "" except userId and token, which have their own non-empty defaults. Ints
 * default to 0 and the login flag to false.
 */
package com.quanomex.wqh;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class MyPreference {
	private SharedPreferences sharedPreference;
	/**
	 * Created by the first getInstance call; the context from that call is the one kept.
	 */
	private static MyPreference preference = null;
	/**
	 * Package name plus "_preferences", e.g. "com.quanomex.wqh_preferences".
	 */
	private String packageName = "";
	private static final String USER_NAME = "userName";
	private static final String LOGIN_NAME = "loginName";
	private static final String PASSWORD = "password";
	private static final String HEAD_IMG_PATH = "headImgPath";
	private static final String HAS_LOGIN = "hasLogin";
	private static final String USER_ID = "userId";
	private static final String USER_TITLE = "title";
	private static final String USER_COMPANY = "company";
	private static final String TOKEN_ID = "token";
	private static final String TEL_NUMBER = "tel_number";
	private static final String CITY = "city";
	private static final String USER_SEX = "userSex";
	private static final String VALIDATE = "validate";
	private static final String COMPANY_VALIDATE = "company_validate";
	private static final String INDUSTRY = "industry";
	private static final String UNION = "union";
	private static final String CLUB = "club";
	private static final String ENTERPRISE_TEL = "enterprise_tel";
	private static final String ENTERPRISE_ADDR = "enterprise_addr";
	private static final String ENTERPRISE_DES = "enterprise_des";
	private static final String BACKUP_TIME = "backup_time";

	/**
	 * Public, so instances can be built directly. Within a process they get the same
	 * SharedPreferences object as the singleton, because the file name depends only on the
	 * package.
	 */
	public MyPreference(Context context) {
		packageName = context.getPackageName() + "_preferences";
		sharedPreference = context.getSharedPreferences(packageName,
				Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so two threads cannot both see null and create two instances. Contexts passed
	 * after the first call are ignored.
	 */
	public static synchronized MyPreference getInstance(Context context) {
		if (preference == null) {
			preference = new MyPreference(context);
		}
		return preference;
	}

	/**
	 * Returns "" until setLoginName has stored a value.
	 */
	public String getLoginName() {
		return sharedPreference.getString(MyPreference.LOGIN_NAME,
				"");
	}

	public void setLoginName(String loginName) {
		Editor editor = sharedPreference.edit();
		editor.putString(MyPreference.LOGIN_NAME, loginName);
		// commit writes to disk on the calling thread before returning, so a read right after the
		// setter sees the new value.
		editor.commit();
	}

	public String getPassword() {
		return sharedPreference.getString(MyPreference.PASSWORD, "");
	}

	public void setPassword(String password) {
		Editor editor = sharedPreference.edit();
		editor.putString(MyPreference.PASSWORD, password);
		editor.commit();
	}

	/**
	 * False until setHasLogin(true) has been stored.
	 */
	public boolean getHasLogin() {
		return sharedPreference
				.getBoolean(MyPreference.HAS_LOGIN, false);
	}

	/**
	 * Takes a boxed Boolean that is unboxed for putBoolean.
	 */
	public void setHasLogin(Boolean hasLogin) {
		Editor edit = sharedPreference.edit();
		edit.putBoolean(MyPreference.HAS_LOGIN, hasLogin);
		edit.commit();
	}

	public String getHeadImgPath() {
		return sharedPreference.getString(
				MyPreference.HEAD_IMG_PATH, "");
	}

	public void setHeadImgPath(String headImgPath) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.HEAD_IMG_PATH, headImgPath);
		edit.commit();
	}

	public String getUserId() {
		// Unlike most string getters here, the default when unset is "15" rather than "".
		return sharedPreference.getString(MyPreference.USER_ID, "15");
	}

	public void setUserId(String userId) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.USER_ID, userId);
		edit.commit();
	}

	public String getUserName() {
		return sharedPreference.getString(MyPreference.USER_NAME,
				"");
	}

	public void setUserName(String userName) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.USER_NAME, userName);
		edit.commit();
	}

	public String getUserTitle() {
		return sharedPreference.getString(MyPreference.USER_TITLE,
				"");
	}

	public void setUserTitle(String userTitle) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.USER_TITLE, userTitle);
		edit.commit();
	}

	public String getUserCompany() {
		return sharedPreference.getString(
				MyPreference.USER_COMPANY, "");
	}

	public void setUserCompany(String userCompany) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.USER_COMPANY, userCompany);
		edit.commit();
	}

	public String getToken() {
		// The default when no token has been stored is "123", not "".
		return sharedPreference.getString(MyPreference.TOKEN_ID, "123");
	}

	public void setToken(String token) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.TOKEN_ID, token);
		edit.commit();
	}

	public String getTelNumber() {
		return sharedPreference.getString(MyPreference.TEL_NUMBER, "");
	}

	public void setTelNumber(String telNumber) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.TEL_NUMBER, telNumber);
		edit.commit();
	}

	public String getCity() {
		return sharedPreference.getString(MyPreference.CITY, "");
	}

	public void setCity(String city) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.CITY, city);
		edit.commit();
	}

	public String getUserSex() {
		return sharedPreference.getString(MyPreference.USER_SEX, "");
	}

	public void setUserSex(String userSex) {
		Editor edit = sharedPreference.edit();
		// The literal text "null" is stored as "": setUserSex("null") followed by getUserSex()
		// returns "".
		edit.putString(MyPreference.USER_SEX,
				userSex.equals("null") ? "" : userSex);
		edit.commit();
	}

	public int getValidateStatus() {
		// Returns 0 until a status has been stored.
		return sharedPreference.getInt(MyPreference.VALIDATE, 0);
	}

	public void setValidateStatus(int status) {
		Editor edit = sharedPreference.edit();
		edit.putInt(MyPreference.VALIDATE, status);
		edit.commit();
	}

	public int getCompanyValidateStatus() {
		// Kept under its own key, separate from the personal validate status, so the two change
		// independently.
		return sharedPreference.getInt(MyPreference.COMPANY_VALIDATE, 0);
	}

	public void setCompanyValidateStatus(int status) {
		Editor edit = sharedPreference.edit();
		edit.putInt(MyPreference.COMPANY_VALIDATE, status);
		edit.commit();
	}

	public String getIndustry() {
		return sharedPreference.getString(MyPreference.INDUSTRY, "");
	}

	public void setIndustry(String industry) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.INDUSTRY, industry);
		edit.commit();
	}

	public String getUnion() {
		return sharedPreference.getString(MyPreference.UNION, "");
	}

	public void setUnion(String union) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.UNION, union);
		edit.commit();
	}

	public String getClub() {
		return sharedPreference.getString(MyPreference.CLUB, "");
	}

	public void setClub(String club) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.CLUB, club);
		edit.commit();
	}

	public String getEnterpriseTel() {
		return sharedPreference.getString(
				MyPreference.ENTERPRISE_TEL, "");
	}

	public void setEnterpriseTel(String enterpriseTel) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.ENTERPRISE_TEL, enterpriseTel);
		edit.commit();
	}

	public String getEnterpriseAddr() {
		return sharedPreference.getString(
				MyPreference.ENTERPRISE_ADDR, "");
	}

	public void setEnterpriseAddr(String addr) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.ENTERPRISE_ADDR, addr);
		edit.commit();
	}

	public String getEnterpriseDes() {
		return sharedPreference.getString(
				MyPreference.ENTERPRISE_DES, "");
	}

	public void setEnterpriseDes(String des) {
		Editor edit = sharedPreference.edit();
		edit.putString(MyPreference.ENTERPRISE_DES, des);
		edit.commit();
	}

	public String getBackupTime(){
		return sharedPreference.getString(BACKUP_TIME,"");
	}

	public void putBackupTime(String time){
		// Chains edit, put and commit in one expression; it has the same effect as the other
		// setters.
		sharedPreference.edit().putString(BACKUP_TIME,time).commit();
	}
}
