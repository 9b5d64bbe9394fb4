package org.callera.converter;

import org.eclipse.emf.ecore.EPackage;
import org.callera.emf.osgi.EPackageConfigurator;
import org.callera.emf.osgi.annotation.EMFModel;
import org.callera.emf.osgi.model.test.TestPackage;
import org.osgi.service.component.annotations.Component;

/**
 * Registers the test EPackage under model name "test", the name ConverterResource filters its
 * ResourceSet on. The nsURI here and in both registry calls must match.
 */
@Component(immediate = true)
@EMFModel( //
emf_model_name = "test", //
emf_model_nsURI = "http://dim.de/test", //
emf_model_version = "1.0.0")
public class TestPackageConfigurator implements EPackageConfigurator {

	@Override
	public void configureEPackage(EPackage.Registry ePackageRegistry) {
		// add this model EPackage to the registry under the models nsURI
		ePackageRegistry.put("http://dim.de/test", TestPackage.eINSTANCE);
	}

	@Override
	public void unconfigureEPackage(EPackage.Registry ePackageRegistry) {
		// remove the EPackage from the registry
		ePackageRegistry.remove("http://dim.de/test");
	}
}
