package org.callera.converter.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The template variables of one substitution, by the name the template uses.
 */
public class TemplatingContextImpl {

	private final Map<String, Object> properties = new HashMap<>();

	public Map<String, Object> getProperties() {
		return properties;
	}
}
