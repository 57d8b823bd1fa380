/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.urii.IEndpoint;

/**
 * One element of a space: its identifier and endpoint.
 */
public class SimpleSpaceElementsImpl implements ISpaceElements {
	private final SimpleIdentifierImpl mIdentifier;
	private final IEndpoint mEndpoint;

	public SimpleSpaceElementsImpl(SimpleIdentifierImpl aIdentifier, IEndpoint aEndpoint) {
		mIdentifier = aIdentifier;
		mEndpoint = aEndpoint;
	}
}
