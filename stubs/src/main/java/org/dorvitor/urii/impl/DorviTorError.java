/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.urii.impl;

/**
 * An unrecoverable kernel failure.
 */
public class DorviTorError extends Error {
}
