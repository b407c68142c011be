/*
 * Receives asynchronous results one by one and may fail with an IOException.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.io.Serializable;

public interface IAsyncResultListener {

	public boolean processResult(Serializable result) throws IOException;
}
