/*
 * Stand-in for the EMF REST library's JSON annotation: tells the JSON reader of an EObject
 * parameter the name of the field that carries the object's type.
 */
package org.callera.emf.osgi.rest.jaxrs.annotation.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.METHOD })
public @interface EMFJSONConfig {

	String typeFieldName() default "eClass";
}
