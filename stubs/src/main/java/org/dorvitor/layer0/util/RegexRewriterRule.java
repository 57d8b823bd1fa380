/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.util;

import java.util.regex.Pattern;

/**
 * Rewrites an identifier that matches a regex as a whole; $1 and the like in the target take
 * the groups.
 */
public class RegexRewriterRule {
	private final Pattern mMatch;
	private final String mTo;

	public RegexRewriterRule(String aMatch, String aTo) {
		mMatch = Pattern.compile(aMatch);
		mTo = aTo;
	}

	public boolean matches(String aIdentifier) {
		return mMatch.matcher(aIdentifier).matches();
	}

	public String map(String aIdentifier) {
		return mMatch.matcher(aIdentifier).replaceFirst(mTo);
	}
}
