/*
 * Type with no methods; ITrustConsumer accepts one through its setter.
 */
package net.taldatec.transaction;

public interface ITrustProvider {
}
