/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

public class RequestScopeLevelImpl implements IRequestScopeLevel {
	private final ISpace mSpace;
	private final IRequestScopeLevel mParent;

	private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent) {
		mSpace = aSpace;
		mParent = aParent;
	}

	/** A level that outlives the request; the stand-in caches nothing, so both kinds resolve alike. */
	public static IRequestScopeLevel createDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent) {
		return new RequestScopeLevelImpl(aSpace, aParent);
	}

	public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent) {
		return new RequestScopeLevelImpl(aSpace, aParent);
	}

	public ISpace getSpace() {
		return mSpace;
	}

	public IRequestScopeLevel getParent() {
		return mParent;
	}
}
