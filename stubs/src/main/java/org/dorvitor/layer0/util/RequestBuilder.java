/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * An identifier and its arguments, from which a request is built in a context.
 */
public class RequestBuilder {
	private final String mIdentifier;
	private final Map<String, String> mArguments = new LinkedHashMap<>();

	public RequestBuilder(String aIdentifier) {
		mIdentifier = aIdentifier;
	}

	/** Adds an argument by reference to the identifier. */
	public RequestBuilder addArgument(String aName, String aIdentifier) {
		mArguments.put(aName, aIdentifier);
		return this;
	}

	public INKFRequest buildRequest(INKFRequestContext aContext) {
		INKFRequest request = aContext.createRequest(mIdentifier);
		mArguments.forEach(request::addArgument);
		return request;
	}
}
