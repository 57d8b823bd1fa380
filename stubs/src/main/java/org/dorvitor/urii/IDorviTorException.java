/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.urii;

/**
 * The root of the kernel's checked exceptions.
 */
public class IDorviTorException extends Exception {
	public IDorviTorException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
