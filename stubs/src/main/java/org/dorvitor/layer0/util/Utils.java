/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

public class Utils {
	public static String generateUniqueEndpointIdentifier(ISpace aSpace, IEndpoint aEndpoint, String aPrefix) {
		return aPrefix + ":" + Integer.toHexString(System.identityHashCode(aSpace)) + ":"
				+ Integer.toHexString(System.identityHashCode(aEndpoint));
	}

	/** Decodes %XX escapes as UTF-8; a '+' stays a '+'. */
	public static String decode(String aIdentifier) {
		return URLDecoder.decode(aIdentifier.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
