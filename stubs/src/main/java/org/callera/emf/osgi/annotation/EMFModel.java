/*
 * Stand-in for the EMF-on-OSGi library's model annotation: a Declarative Services component
 * property type that gives a service the properties emf.model.name, emf.model.nsURI and
 * emf.model.version.
 */
package org.callera.emf.osgi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

@ComponentPropertyType
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface EMFModel {

	String emf_model_name();

	String emf_model_nsURI();

	String emf_model_version();
}
