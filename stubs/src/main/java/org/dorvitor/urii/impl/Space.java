/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.urii.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * A space of endpoints registered by identifier pattern, static resources and overlays, tried in
 * the order they were added. The named groups of a pattern become arguments. For an
 * active:TYPE+name@value identifier the pattern matches active:TYPE, activeType is TYPE and each
 * +name@value pair is an argument.
 */
public class Space implements ISpace, ISpaceMeta {
	private static final Pattern ACTIVE_ARGUMENT = Pattern.compile("\\+([^@+]+)@([^+]*)");
	private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");
	private final List<Object[]> mEndpoints = new CopyOnWriteArrayList<>();

	public Space register(String aRegex, IEndpoint aEndpoint) {
		List<String> names = new ArrayList<>();
		for (Matcher m = GROUP_NAME.matcher(aRegex); m.find();) {
			names.add(m.group(1));
		}
		mEndpoints.add(new Object[] { Pattern.compile(aRegex), aEndpoint, names });
		return this;
	}

	public Space addResource(String aIdentifier, Object aRepresentation, String aMimeType) {
		return register(Pattern.quote(aIdentifier), c -> c.createResponseFrom(aRepresentation).setMimeType(aMimeType));
	}

	/** The overlay resolves what its config resolves; it must be commissioned first. */
	public Space addOverlay(ConfiguredOverlayImpl aOverlay) {
		mEndpoints.add(new Object[] { null, aOverlay, null });
		return this;
	}

	@SuppressWarnings("unchecked")
	public IEndpoint resolve(INKFResolutionContext aContext, Map<String, String> aArguments) throws Exception {
		String identifier = aContext.getRequestToResolve().getIdentifier();
		Map<String, String> arguments = new HashMap<>();
		if (identifier.startsWith("active:")) {
			int plus = identifier.indexOf('+');
			String base = plus < 0 ? identifier : identifier.substring(0, plus);
			arguments.put("activeType", base.substring(7));
			for (Matcher m = ACTIVE_ARGUMENT.matcher(identifier.substring(base.length())); m.find();) {
				arguments.put(m.group(1), m.group(2));
			}
			identifier = base;
		}
		for (Object[] entry : mEndpoints) {
			IEndpoint endpoint = (IEndpoint) entry[1];
			if (entry[0] == null) {
				if (((ConfiguredOverlayImpl) endpoint).resolve(aContext) != null) {
					return endpoint;
				}
				continue;
			}
			Matcher m = ((Pattern) entry[0]).matcher(identifier);
			if (m.matches()) {
				for (String name : (List<String>) entry[2]) {
					arguments.put(name, m.group(name));
				}
				aArguments.putAll(arguments);
				return endpoint;
			}
		}
		return null;
	}

	public void onDecommissionSpace() {
		for (Object[] entry : mEndpoints) {
			if (entry[0] == null) {
				((ConfiguredOverlayImpl) entry[1]).onDecommission();
			}
		}
	}
}
