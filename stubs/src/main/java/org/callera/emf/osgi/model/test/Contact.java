/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test;

import org.eclipse.emf.ecore.EObject;

public interface Contact extends EObject {

	ContactContextType getContext();

	void setContext(ContactContextType value);

	ContactType getType();

	void setType(ContactType value);

	String getValue();

	void setValue(String value);
}
