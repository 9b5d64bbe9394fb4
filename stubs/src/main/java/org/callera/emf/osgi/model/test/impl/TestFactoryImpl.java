/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test.impl;

import org.callera.emf.osgi.model.test.Contact;
import org.callera.emf.osgi.model.test.Person;
import org.callera.emf.osgi.model.test.TestFactory;
import org.callera.emf.osgi.model.test.TestPackage;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class TestFactoryImpl extends EFactoryImpl implements TestFactory {

	@Override
	public EObject create(EClass eClass) {
		if (eClass == TestPackage.eINSTANCE.getPerson()) {
			return createPerson();
		}
		if (eClass == TestPackage.eINSTANCE.getContact()) {
			return createContact();
		}
		throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
	}

	@Override
	public Person createPerson() {
		return new PersonImpl(TestPackage.eINSTANCE.getPerson());
	}

	@Override
	public Contact createContact() {
		return new ContactImpl(TestPackage.eINSTANCE.getContact());
	}
}
