/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test.impl;

import org.callera.emf.osgi.model.test.Contact;
import org.callera.emf.osgi.model.test.ContactContextType;
import org.callera.emf.osgi.model.test.ContactType;
import org.callera.emf.osgi.model.test.Person;
import org.callera.emf.osgi.model.test.TestPackage;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Builds the model's classes with the Ecore API: Person (firstName, lastName, contained contacts)
 * and Contact (context, type, value).
 */
public class TestPackageImpl extends EPackageImpl implements TestPackage {

	private static final EcoreFactory ECORE = EcoreFactory.eINSTANCE;

	private final EClass person = ECORE.createEClass();

	private final EClass contact = ECORE.createEClass();

	private TestPackageImpl() {
		super(eNS_URI, new TestFactoryImpl());
	}

	/**
	 * Builds and registers a new package on every call. EMF's generated init instead returns the
	 * package already registered under the namespace URI once it has been initialised.
	 */
	public static TestPackage init() {
		TestPackageImpl thePackage = new TestPackageImpl();
		thePackage.setName(eNAME);
		thePackage.setNsPrefix(eNS_PREFIX);
		EEnum contextType = thePackage.createEnum("ContactContextType", ContactContextType.class, ContactContextType.values());
		EEnum type = thePackage.createEnum("ContactType", ContactType.class, ContactType.values());
		thePackage.initClass(thePackage.contact, "Contact", Contact.class);
		thePackage.addAttribute(thePackage.contact, "context", contextType);
		thePackage.addAttribute(thePackage.contact, "type", type);
		thePackage.addAttribute(thePackage.contact, "value", EcorePackage.Literals.ESTRING);
		thePackage.initClass(thePackage.person, "Person", Person.class);
		thePackage.addAttribute(thePackage.person, "firstName", EcorePackage.Literals.ESTRING);
		thePackage.addAttribute(thePackage.person, "lastName", EcorePackage.Literals.ESTRING);
		EReference contacts = ECORE.createEReference();
		contacts.setName("contact");
		contacts.setEType(thePackage.contact);
		contacts.setContainment(true);
		contacts.setUpperBound(-1);
		thePackage.person.getEStructuralFeatures().add(contacts);
		thePackage.createResource(eNS_URI);
		thePackage.freeze();
		EPackage.Registry.INSTANCE.put(eNS_URI, thePackage);
		return thePackage;
	}

	@Override
	public EClass getPerson() {
		return person;
	}

	@Override
	public EClass getContact() {
		return contact;
	}

	private void initClass(EClass eClass, String name, Class<?> instanceClass) {
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		getEClassifiers().add(eClass);
	}

	private void addAttribute(EClass eClass, String name, EClassifier type) {
		EAttribute attribute = ECORE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		eClass.getEStructuralFeatures().add(attribute);
	}

	private EEnum createEnum(String name, Class<?> instanceClass, Enumerator[] values) {
		EEnum eEnum = ECORE.createEEnum();
		eEnum.setName(name);
		eEnum.setInstanceClass(instanceClass);
		for (Enumerator value : values) {
			EEnumLiteral literal = ECORE.createEEnumLiteral();
			literal.setName(value.getName());
			literal.setLiteral(value.getLiteral());
			literal.setValue(value.getValue());
			literal.setInstance(value);
			eEnum.getELiterals().add(literal);
		}
		getEClassifiers().add(eEnum);
		return eEnum;
	}
}
