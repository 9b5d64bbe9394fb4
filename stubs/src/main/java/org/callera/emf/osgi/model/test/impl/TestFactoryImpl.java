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
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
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

	/**
	 * An enum's literal reads as the Java enum constant that the model's getters return.
	 */
	@Override
	public Object createFromString(EDataType eDataType, String literalValue) {
		if (eDataType instanceof EEnum) {
			EEnumLiteral literal = ((EEnum) eDataType).getEEnumLiteralByLiteral(literalValue);
			if (literal == null) {
				throw new IllegalArgumentException("The value '" + literalValue + "' is not a literal of '" + eDataType.getName() + "'");
			}
			return literal.getInstance();
		}
		return super.createFromString(eDataType, literalValue);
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
