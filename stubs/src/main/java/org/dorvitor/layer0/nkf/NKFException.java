/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.urii.IDorviTorException;

public class NKFException extends IDorviTorException {
	private final String mId;

	public NKFException(String aMessage) {
		this("EX_NKF", aMessage, null);
	}

	public NKFException(String aId, String aMessage, Throwable aCause) {
		super(aMessage == null ? aId : aMessage, aCause);
		mId = aId;
	}

	public String getId() {
		return mId;
	}
}
