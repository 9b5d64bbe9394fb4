/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test;

import org.eclipse.emf.ecore.EFactory;

public interface TestFactory extends EFactory {

	TestFactory eINSTANCE = (TestFactory) TestPackage.eINSTANCE.getEFactoryInstance();

	Person createPerson();

	Contact createContact();
}
