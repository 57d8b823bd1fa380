/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly {
	String getIdentifier();

	int getVerb();

	Object getPrimary();

	Object getHeaderValue(String aName);

	/** The identifier of the argument; a by-value argument has a pbv: identifier. */
	String getArgumentValue(String aName);

	boolean argumentExists(String aName);
}
