/*
 * Plain bean for one JSON client's login: name and password, the optional employee id and pin of a
 * cashier login, terminal and drawer, timestamps, session hash and WebSocket URI. The example
 * servlet fills it in authenticate. Several of its fields are the same values that
 * Encrypt.encryptStatelessSession packs into a hash.
 */
package net.rl.obj.json.transaction;

import java.util.Date;

/**
 * Anmeldung eines JSON-Clients am HttpJsonObjCacheServlet
 */
public class Session {

	/**
	 * A primitive long, so it is 0 until set, while the other fields stay null.
	 */
	private long sessionId;
	private Date loginTs;
	private Date accessTs;
	private String loginNm;
	private String password;
	/**
	 * Set only by the cashier login, together with employeeId; a main login leaves it null.
	 */
	private String pin;
	private String terminalCd;
	private String sessionHash;
	private String planetWsUri;
	private Integer employeeId;
	private Integer drawerNo;

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public Date getLoginTs() {
		return loginTs;
	}

	public void setLoginTs(Date loginTs) {
		this.loginTs = loginTs;
	}

	public Date getAccessTs() {
		return accessTs;
	}

	public void setAccessTs(Date accessTs) {
		this.accessTs = accessTs;
	}

	public String getLoginNm() {
		return loginNm;
	}

	public void setLoginNm(String loginNm) {
		this.loginNm = loginNm;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getTerminalCd() {
		return terminalCd;
	}

	public void setTerminalCd(String terminalCd) {
		this.terminalCd = terminalCd;
	}

	public String getSessionHash() {
		return sessionHash;
	}

	public void setSessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}

	public String getPlanetWsUri() {
		return planetWsUri;
	}

	public void setPlanetWsUri(String planetWsUri) {
		this.planetWsUri = planetWsUri;
	}

	public Integer getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(Integer employeeId) {
		this.employeeId = employeeId;
	}

	public Integer getDrawerNo() {
		return drawerNo;
	}

	public void setDrawerNo(Integer drawerNo) {
		this.drawerNo = drawerNo;
	}
}
