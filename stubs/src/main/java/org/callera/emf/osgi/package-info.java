/*
 * Stand-in package of the EMF-on-OSGi library (see EPackageConfigurator).
 */
@Export
@Version("1.0.0")
package org.callera.emf.osgi;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
