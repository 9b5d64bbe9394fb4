/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test;

import org.callera.emf.osgi.model.test.impl.TestPackageImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

public interface TestPackage extends EPackage {

	String eNAME = "test";

	String eNS_URI = "http://dim.de/test";

	String eNS_PREFIX = "test";

	TestPackage eINSTANCE = TestPackageImpl.init();

	EClass getPerson();

	EClass getContact();
}
