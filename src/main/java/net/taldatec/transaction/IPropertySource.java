/*
 * Reads server settings by string key, either as raw text or as int, boolean or long, each typed
 * getter taking a default value.
 */
package net.taldatec.transaction;

/**
 * Quelle für die Einstellungen des Servers
 */
public interface IPropertySource {

	public String getProperty(String key);

	public String getProperty(String key, String defaultValue);

	public int getIntProperty(String key, int defaultValue);

	public boolean getBooleanProperty(String key, boolean defaultValue);

	public long getLongProperty(String key, long defaultValue);
}
