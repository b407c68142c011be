/*
 * Callback that is handed one Serializable object at a time.
 */
package net.taldatec.transaction;

import java.io.Serializable;

public interface ITransactionListener {

	public void processTransaction(Serializable o);
}
