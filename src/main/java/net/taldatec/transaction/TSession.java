/*
 * Bean for one client session: its id, user, client number, the client machine's name, address and
 * Java version, the UI version and the login time. Being Serializable, a whole session can travel
 * inside a serialized transaction through setSession.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.util.Date;

/**
 * Anmeldung eines Clients am HttpObjCacheServlet
 */
public class TSession implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The binary protocol tests expect this id not to consist of two dot-separated numbers.
	 */
	private String sessionId;
	private String userName;
	private String computerName;
	private String ipAddress;
	private String javaVersion;
	private Integer userId;
	/**
	 * The binary protocol tests read this as the client number chosen at login.
	 */
	private Integer clientNo;
	private Integer uiVersion;
	/**
	 * java.util.Date is mutable and is stored by reference, so changing the passed Date after
	 * setLoginTs also changes the session's login time.
	 */
	private Date loginTs;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getClientNo() {
		return clientNo;
	}

	public void setClientNo(Integer clientNo) {
		this.clientNo = clientNo;
	}

	public Integer getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(Integer uiVersion) {
		this.uiVersion = uiVersion;
	}

	public Date getLoginTs() {
		return loginTs;
	}

	public void setLoginTs(Date loginTs) {
		this.loginTs = loginTs;
	}
}
