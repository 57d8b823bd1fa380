/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.layer0.nkf.impl.RequestContext;

/**
 * What an endpoint sees of the request it handles, and how it issues requests of its own.
 */
public interface INKFRequestContext {
	/**
	 * arg:NAME gives a by-value argument or sources the argument's identifier, param:NAME gives an
	 * overlay parameter; any other identifier is sourced in this request's scope.
	 */
	Object source(String aIdentifier, Class<?> aClass) throws Exception;

	Object getParamValue(String aName);

	RequestContext getKernelContext();

	INKFRequestReadOnly getThisRequest();

	/** A SOURCE request that inherits this request's scope. */
	INKFRequest createRequest(String aIdentifier);

	Object issueRequest(INKFRequest aRequest) throws Exception;

	<T> INKFResponseReadOnly<T> issueRequestForResponse(INKFRequest aRequest) throws Exception;

	INKFResponse createResponseFrom(Object aRepresentation);

	NKFException createFormattedException(String aId, String aMessage, String aLocation, Throwable aCause, Object[] aArguments);

	/** Level 1 is severe, 2 warning, 3 info, 4 and above fine. */
	void logRaw(int aLevel, String aText);

	String getCWU();

	void setCWU(String aCWU);
}
