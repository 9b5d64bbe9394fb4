package org.callera.converter.helpers.api;

/**
 * Keeps the index of templates from which their configurations are recreated.
 */
public interface ConfigurationHelper {

	void addConfiguration(String uuid, String fileName);

	void removeConfiguration(String uuid);
}
