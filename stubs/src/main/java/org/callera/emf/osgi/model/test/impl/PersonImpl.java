/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test.impl;

import org.callera.emf.osgi.model.test.Contact;
import org.callera.emf.osgi.model.test.Person;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class PersonImpl extends ModelObjectImpl implements Person {

	PersonImpl(EClass eClass) {
		super(eClass);
	}

	@Override
	public String getFirstName() {
		return (String) get("firstName");
	}

	@Override
	public void setFirstName(String value) {
		set("firstName", value);
	}

	@Override
	public String getLastName() {
		return (String) get("lastName");
	}

	@Override
	public void setLastName(String value) {
		set("lastName", value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public EList<Contact> getContact() {
		return (EList<Contact>) get("contact");
	}
}
