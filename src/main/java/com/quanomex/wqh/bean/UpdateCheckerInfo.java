package com.quanomex.wqh.bean;

/**
 * What /update sends under msg: the download address of a newer version (empty when the app is up
 * to date) and what it brings.
 */
public class UpdateCheckerInfo {
	/**
	 * Named as the JSON keys; Gson sets them without setters.
	 */
	private String dlUrl;
	private String updateIntro;

	public String getDlUrl() {
		return dlUrl;
	}

	public String getUpdateIntro() {
		return updateIntro;
	}
}
