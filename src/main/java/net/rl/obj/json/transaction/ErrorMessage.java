/*
 * Bean holding a single error message text.
 */
package net.rl.obj.json.transaction;

public class ErrorMessage {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
