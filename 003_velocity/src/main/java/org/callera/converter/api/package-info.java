/**
 * Exports the templating context and service types to other bundles at version 1.0.0.
 */
@Export
@Version("1.0.0")
package org.callera.converter.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
