/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.urii;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public interface IEndpoint {
	void onRequest(INKFRequestContext aContext) throws Exception;
}
