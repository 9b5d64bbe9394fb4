/*
 * Stand-in for the EMF-on-OSGi library's configurator interface, which no registry we may use
 * serves: a service that puts its model's EPackages into a package registry.
 */
package org.callera.emf.osgi;

import org.eclipse.emf.ecore.EPackage;

public interface EPackageConfigurator {

	void configureEPackage(EPackage.Registry ePackageRegistry);

	void unconfigureEPackage(EPackage.Registry ePackageRegistry);
}
