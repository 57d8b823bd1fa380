package org.dorvitor.http.rep;

/**
 * A redirect an endpoint hands the bridge in its HTTP_REDIRECT_METADATA header.
 */
public interface IHttpRedirect
	{
	/** The HTTP status, such as 301, 302 or 300 (multiple choices). */
	int getType();

	/**
	 * Written as the Location header for every type, 300 included.
	 */
	String getURL();

	/** The choices of a 300, listed in its text/plain body. */
	String[] getChoices();
	}
