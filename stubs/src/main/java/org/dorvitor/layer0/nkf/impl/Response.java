/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf.impl;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;

public class Response implements INKFResponse, INKFResponseReadOnly<Object> {
	private Object mRepresentation;
	private String mMimeType;
	private boolean mExpired;
	private final Map<String, Object> mHeaders = new HashMap<>();

	/** A response from another one takes its representation, MIME type, expiry and headers. */
	Response(Object aRepresentation) {
		if (aRepresentation instanceof Response) {
			Response from = (Response) aRepresentation;
			mRepresentation = from.mRepresentation;
			mMimeType = from.mMimeType;
			mExpired = from.mExpired;
			mHeaders.putAll(from.mHeaders);
		} else {
			mRepresentation = aRepresentation;
		}
	}

	public Object getRepresentation() {
		return mRepresentation;
	}

	void setRepresentation(Object aRepresentation) {
		mRepresentation = aRepresentation;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String aMimeType) {
		mMimeType = aMimeType;
	}

	public boolean isExpired() {
		return mExpired;
	}

	public void setExpiry(int aExpiry) {
		mExpired = aExpiry == 0;
	}

	public Map<String, Object> getHeaders() {
		return mHeaders;
	}

	public boolean hasHeader(String aName) {
		return mHeaders.containsKey(aName);
	}

	public Object getHeader(String aName) {
		return mHeaders.get(aName);
	}

	public void setHeader(String aName, Object aValue) {
		mHeaders.put(aName, aValue);
	}
}
