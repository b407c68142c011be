/*
 * Lets a trust provider be handed to an object through one setter.
 */
package net.taldatec.transaction;

public interface ITrustConsumer {

	public void setTrustProvider(ITrustProvider trustProvider);
}
