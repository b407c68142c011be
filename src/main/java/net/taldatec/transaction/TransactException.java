package net.taldatec.transaction;

/**
 * Fehler bei der Ausführung einer Transaktion; ein Lesezugriff ohne Treffer meldet "not found"
 */
public class TransactException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransactException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the original exception still shows in logs and stack traces.
	 */
	public TransactException(String message, Throwable cause) {
		super(message, cause);
	}
}
