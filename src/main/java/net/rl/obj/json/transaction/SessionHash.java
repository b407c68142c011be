/*
 * Login answer pairing the session hash that JSON requests return through getSessionHash with the
 * WebSocket URI to connect to.
 */
package net.rl.obj.json.transaction;

/**
 * Antwort auf eine JSON-Anmeldung
 */
public class SessionHash {

	private String sessionHash;
	private String wsUri;

	public String getSessionHash() {
		return sessionHash;
	}

	public void setSessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}

	public String getWsUri() {
		return wsUri;
	}

	public void setWsUri(String wsUri) {
		this.wsUri = wsUri;
	}
}
