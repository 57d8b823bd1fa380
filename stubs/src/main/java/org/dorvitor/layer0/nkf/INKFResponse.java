/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf;

public interface INKFResponse {
	void setMimeType(String aMimeType);

	/** 0 expires the response at once. */
	void setExpiry(int aExpiry);

	void setHeader(String aName, Object aValue);
}
