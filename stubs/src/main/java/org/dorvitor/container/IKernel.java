/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.container;

import java.util.logging.Logger;

public interface IKernel {
	Logger getLogger();
}
