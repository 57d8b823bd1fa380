package org.dorvitor.wiki.rm.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Returns the SVG element of an XML document, as is for XHTML or wrapped in
 * mediaobject/imageobject for DocBook.
 */
public class RelativeSVGEngine extends StandardAccessorImpl {

	/**
	 * <p>
	 * Once initialised, this Endpoint class will become a singleton. For this
	 * reason, do not include client or request-specific state in the initialise
	 * method below. Any other thread safety declarations should also be placed
	 * in this method.
	 * </p>
	 */
	public RelativeSVGEngine() {
		declareThreadSafe();
	}

	/**
	 * <p>
	 * Declare what source(s) can be resolved by this Endpoint using the
	 * onSource method.
	 * </p>
	 * 
	 * see the Javadoc for StandardAccessorImpl for more information
	 */
	public void onSource(INKFRequestContext aContext) throws Exception {
		/* find the type of this request */
		StringBuilder sb = new StringBuilder(32768);
		String type = aContext.getThisRequest().getArgumentValue("activeType");

		/*
		 * deal with the operand: If this is an arg:operand 
		 * work as the builtin-active:xslt 
		 * ie. operand can be the Argument URI
		 * 
		 * A relative SVG needs to be the response of an xml transformation
		 */
		String operandURI = (String) aContext.source("arg:operand", String.class);

		/* parse the operand to find the SVG */
		String operand = (String) aContext.source(operandURI, String.class);
		Object result;
		if (type.endsWith("XHTML")) {

			// Everything before the first "<svg" is dropped. If the document has no "<svg",
			// indexOf returns -1 and substring throws.
			sb.append(operand.substring(operand.indexOf("<svg")));

			result = sb.toString();
		} else if (type.endsWith("DOCBOOK")) {

			sb.append("<mediaobject><imageobject>");
			sb.append(operand.substring(operand.indexOf("<svg")));
			sb.append("</imageobject></mediaobject>");

			result = sb.toString();
		} else {
			throw new NKFException("Unknown document type requested.");

		}
		aContext.createResponseFrom(result);
	}
}
