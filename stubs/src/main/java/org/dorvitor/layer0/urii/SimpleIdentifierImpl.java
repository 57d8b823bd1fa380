/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.urii;

public class SimpleIdentifierImpl {
	private final String mIdentifier;

	public SimpleIdentifierImpl(String aIdentifier) {
		mIdentifier = aIdentifier;
	}

	@Override
	public String toString() {
		return mIdentifier;
	}
}
