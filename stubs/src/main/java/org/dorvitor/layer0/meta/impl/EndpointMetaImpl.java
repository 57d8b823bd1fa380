/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.meta.impl;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * What an endpoint declares of itself: name, verbs, grammar and additional fields.
 */
public class EndpointMetaImpl implements IMetaRepresentation {
	public static final Object[] NO_ARGS = {};
	public static final Object[] NO_RESPONSES = {};
	public static final Object[] NO_EXCEPTIONS = {};
	private final String mName;
	private final int mVerbs;
	private final IIdentifierGrammar mGrammar;
	private final Map<String, Object> mFields = new HashMap<>();

	public EndpointMetaImpl(String aName, String aDescription, String aIcon, String aCategory, int aVerbs, IIdentifierGrammar aGrammar,
			Object[] aArguments, Object[] aResponses, Object[] aExceptions) {
		mName = aName;
		mVerbs = aVerbs;
		mGrammar = aGrammar;
	}

	public void addAdditionalField(String aName, Object aValue) {
		mFields.put(aName, aValue);
	}
}
