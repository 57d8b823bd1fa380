/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation {
	/** The charset of the bytes, with ",gzip" when they are compressed; null when unknown. */
	String getEncoding();

	void write(OutputStream aStream) throws IOException;
}
