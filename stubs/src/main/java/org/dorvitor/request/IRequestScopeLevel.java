/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/**
 * One level of a request's scope: its space, then the levels below.
 */
public interface IRequestScopeLevel {
	ISpace getSpace();

	IRequestScopeLevel getParent();
}
