package org.callera.converter.helpers.api;

import java.io.File;
import java.io.IOException;

import org.eclipse.emf.ecore.EObject;

/**
 * Keeps the uploaded templates and renders them into PDFs.
 */
public interface SubstitutionHelper {

	/** Stores the .tex or .zip template under a new id and returns that id. */
	String uploadTemplate(File templateFile) throws IOException;

	/** Renders the template with the object under its lowercased EClass name. */
	byte[] executeSubstitution(String uuid, EObject rootObject, String pdfName) throws IllegalArgumentException;

	/** Renders the template with the object under the given name. */
	byte[] executeSubstitution(String uuid, Object rootObject, String objectName, String pdfName)
			throws IllegalArgumentException;

	void removeTemplate(String uuid) throws IOException;

	void removePdf(String uuid, String pdfId);

	String generatePdfUUID();
}
