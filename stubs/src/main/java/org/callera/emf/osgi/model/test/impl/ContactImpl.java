/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test.impl;

import org.callera.emf.osgi.model.test.Contact;
import org.callera.emf.osgi.model.test.ContactContextType;
import org.callera.emf.osgi.model.test.ContactType;
import org.eclipse.emf.ecore.EClass;

public class ContactImpl extends ModelObjectImpl implements Contact {

	ContactImpl(EClass eClass) {
		super(eClass);
	}

	@Override
	public ContactContextType getContext() {
		return (ContactContextType) get("context");
	}

	@Override
	public void setContext(ContactContextType value) {
		set("context", value);
	}

	@Override
	public ContactType getType() {
		return (ContactType) get("type");
	}

	@Override
	public void setType(ContactType value) {
		set("type", value);
	}

	@Override
	public String getValue() {
		return (String) get("value");
	}

	@Override
	public void setValue(String value) {
		set("value", value);
	}
}
