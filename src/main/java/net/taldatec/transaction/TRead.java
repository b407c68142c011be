package net.taldatec.transaction;

import java.io.Serializable;

/**
 * Lesende Transaktion: das Servlet führt executeCache nicht aus und verteilt sie nicht
 */
public abstract class TRead extends Transaction {
	private static final long serialVersionUID = 1L;

	/**
	 * Abstract, so every read transaction must supply its own key.
	 */
	public abstract Serializable getKey();
}
