/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.urii;

import java.util.Map;

import org.dorvitor.layer0.nkf.INKFResolutionContext;

/**
 * A space resolves requests to endpoints.
 */
public interface ISpace {
	/**
	 * Returns the endpoint that resolves the request in this space, or null. The arguments
	 * (identifiers by name) that the identifier carries are put in aArguments.
	 */
	IEndpoint resolve(INKFResolutionContext aContext, Map<String, String> aArguments) throws Exception;

	void onDecommissionSpace() throws Exception;
}
