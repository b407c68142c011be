/*
 * Holds the user id, user name and UI version as a plain bean with getters and setters; every
 * field starts as null, and nothing here checks or converts the values.
 */
package net.taldatec.service;

/**
 * Ergebnis einer erfolgreichen Anmeldung (siehe HttpObjCacheServlet.authenticate)
 */
public class LoginInfo {

	private Integer userId;
	private String userNm;
	private Integer uiVersion;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUserNm() {
		return userNm;
	}

	public void setUserNm(String userNm) {
		this.userNm = userNm;
	}

	public Integer getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(Integer uiVersion) {
		this.uiVersion = uiVersion;
	}
}
