/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Person extends EObject {

	String getFirstName();

	void setFirstName(String value);

	String getLastName();

	void setLastName(String value);

	EList<Contact> getContact();
}
