/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf.impl;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.request.IRequestScopeLevel;

public class Request implements INKFRequest {
	private final String mIdentifier;
	private IRequestScopeLevel mScope;
	private int mVerb = 1;
	private Class<?> mRepresentationClass;
	private Object mPrimary;
	private final Map<String, String> mArguments = new HashMap<>();
	private final Map<String, Object> mValues = new HashMap<>();
	private final Map<String, Object> mHeaders = new HashMap<>();

	public Request(String aIdentifier, IRequestScopeLevel aScope) {
		mIdentifier = aIdentifier;
		mScope = aScope;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public int getVerb() {
		return mVerb;
	}

	public void setVerb(int aVerb) {
		mVerb = aVerb;
	}

	public Object getPrimary() {
		return mPrimary;
	}

	public void addPrimaryArgument(Object aPrimary) {
		mPrimary = aPrimary;
	}

	public Object getHeaderValue(String aName) {
		return mHeaders.get(aName);
	}

	public void setHeader(String aName, Object aValue) {
		mHeaders.put(aName, aValue);
	}

	public String getArgumentValue(String aName) {
		return mArguments.get(aName);
	}

	public boolean argumentExists(String aName) {
		return mArguments.containsKey(aName);
	}

	public void addArgument(String aName, String aIdentifier) {
		mArguments.put(aName, aIdentifier);
	}

	public void addArgumentByValue(String aName, Object aValue) {
		mArguments.put(aName, "pbv:" + aName);
		mValues.put(aName, aValue);
	}

	/** The value of a by-value argument, null for one by reference. */
	Object getArgumentByValue(String aName) {
		return mValues.get(aName);
	}

	public Class<?> getRepresentationClass() {
		return mRepresentationClass;
	}

	public void setRepresentationClass(Class<?> aClass) {
		mRepresentationClass = aClass;
	}

	public IRequestScopeLevel getRequestScope() {
		return mScope;
	}

	public void setRequestScope(IRequestScopeLevel aScope) {
		mScope = aScope;
	}
}
