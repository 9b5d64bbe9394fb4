/*
 * Stand-in package of the EMF-on-OSGi library (see the files of this folder).
 */
@Export
@Version("1.0.0")
package org.callera.emf.osgi.rest.jaxrs.annotation.json;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
