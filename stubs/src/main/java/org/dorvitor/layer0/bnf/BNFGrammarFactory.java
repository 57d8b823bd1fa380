/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.bnf;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.dorvitor.layer0.meta.IIdentifierGrammar;

/**
 * Builds identifier grammars from groups of regexes: a group needs all its parts in sequence, a
 * choice group any one of them.
 */
public class BNFGrammarFactory {
	private static class Group implements IGrammarGroup, IIdentifierGrammar {
		private final String mSeparator;
		private final List<Object> mParts = new ArrayList<>();

		Group(IGrammarGroup aParent, String aSeparator) {
			mSeparator = aSeparator;
			if (aParent != null) {
				((Group) aParent).mParts.add(this);
			}
		}

		@Override
		public String toString() {
			StringBuilder regex = new StringBuilder("(?:");
			for (Object part : mParts) {
				regex.append(regex.length() > 3 ? mSeparator : "").append(part instanceof Group ? part : "(?:" + part + ")");
			}
			return regex.append(")").toString();
		}
	}

	public static IGrammarGroup createGroup(IGrammarGroup aParent) {
		return new Group(aParent, "");
	}

	public static IGrammarGroup createChoiceGroup(IGrammarGroup aParent) {
		return new Group(aParent, "|");
	}

	public static void createRegex(IGrammarGroup aGroup, String aRegex) {
		((Group) aGroup).mParts.add(aRegex);
	}

	/** The root group is the grammar; its regex must compile. */
	public static IIdentifierGrammar createGrammar(IGrammarGroup aRoot, Logger aLogger) {
		aLogger.fine("grammar " + Pattern.compile(aRoot.toString()));
		return (Group) aRoot;
	}
}
