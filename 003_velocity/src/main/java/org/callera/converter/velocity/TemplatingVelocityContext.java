/*
 * Adapts a templating context into a Velocity context: the constructor only stores it, and
 * initialize copies each property and the String class under the key String.
 */
package org.callera.converter.velocity;

import org.apache.velocity.VelocityContext;
import org.callera.converter.api.TemplatingContextImpl;

public class TemplatingVelocityContext extends VelocityContext {

	private TemplatingContextImpl context;
	
	public TemplatingVelocityContext(TemplatingContextImpl context) {
		this.context = context;
	}
	
	public void initialize() {
		super.put("String", String.class);
		for(String property : context.getProperties().keySet()) {
			super.put(property, context.getProperties().get(property));
		}

	}
}
