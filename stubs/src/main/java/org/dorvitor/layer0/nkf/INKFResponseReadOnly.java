/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf;

import java.util.Map;

public interface INKFResponseReadOnly<T> {
	T getRepresentation();

	String getMimeType();

	Map<String, Object> getHeaders();

	boolean hasHeader(String aName);

	Object getHeader(String aName);

	boolean isExpired();
}
