/*
 * Stand-in for the test EMF model, which the maker publishes and may not be used: a real EMF
 * model, kept to what the code and the templates use.
 */
package org.callera.emf.osgi.model.test.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Keeps every feature in EMF's reflective storage; the typed getters and setters go through
 * eGet and eSet.
 */
abstract class ModelObjectImpl extends DynamicEObjectImpl {

	ModelObjectImpl(EClass eClass) {
		super(eClass);
	}

	protected Object get(String feature) {
		return eGet(eClass().getEStructuralFeature(feature));
	}

	protected void set(String feature, Object value) {
		eSet(eClass().getEStructuralFeature(feature), value);
	}
}
