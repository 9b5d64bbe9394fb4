/**
 * Marks org.callera.converter.velocity as version 1.0.0 for OSGi package exports.
 */
@Version("1.0.0")
package org.callera.converter.velocity;

import org.osgi.annotation.versioning.Version;
