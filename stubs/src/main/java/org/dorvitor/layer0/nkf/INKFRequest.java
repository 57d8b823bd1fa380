/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequest extends INKFRequestReadOnly {
	/** 1 is SOURCE; 32 transrepts the primary argument into the representation class. */
	void setVerb(int aVerb);

	void setRepresentationClass(Class<?> aClass);

	void setRequestScope(IRequestScopeLevel aScope);

	void addArgument(String aName, String aIdentifier);

	void addArgumentByValue(String aName, Object aValue);

	void addPrimaryArgument(Object aPrimary);

	void setHeader(String aName, Object aValue);
}
