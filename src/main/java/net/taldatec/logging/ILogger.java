/*
 * Reports a message by level, client number and context, optionally with a throwable.
 */
package net.taldatec.logging;

public interface ILogger {

	public void report(int loggingLevel, int clientNo, String context, String msg);

	public void report(int loggingLevel, int clientNo, String context, String msg, Throwable t);
}
