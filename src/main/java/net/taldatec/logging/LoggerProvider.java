/*
 * Supplies the ILogger that the implementing class reports through.
 */
package net.taldatec.logging;

public interface LoggerProvider {

	public ILogger getLogger();
}
