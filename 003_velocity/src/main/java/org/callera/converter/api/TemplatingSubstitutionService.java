package org.callera.converter.api;

/**
 * Renders one template with the values of a context into a PDF.
 */
public interface TemplatingSubstitutionService {

	/**
	 * Merges the context into the template as &lt;data&gt;/&lt;uuid&gt;/&lt;fileId&gt;.tex and
	 * returns the bytes of the PDF made from it.
	 */
	byte[] substitute(TemplatingContextImpl context, String uuid, String fileId);
}
