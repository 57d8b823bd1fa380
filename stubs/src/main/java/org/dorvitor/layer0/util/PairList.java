/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of pairs, read back by position.
 */
public class PairList {
	private final List<Object[]> mPairs;

	public PairList(int aSize) {
		mPairs = new ArrayList<>(aSize);
	}

	public void put(Object aValue1, Object aValue2) {
		mPairs.add(new Object[] { aValue1, aValue2 });
	}

	public Object getValue1(int aIndex) {
		return mPairs.get(aIndex)[0];
	}

	public Object getValue2(int aIndex) {
		return mPairs.get(aIndex)[1];
	}

	public int size() {
		return mPairs.size();
	}
}
