package org.dorvitor.http.transport;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * The space of the bridge's httpRequest: identifiers. httpRequest:/param/NAME gives the query or
 * form parameter NAME of an HTTP request; the request is bound by a HTTPRequestSpace2Wrapper, so
 * this space resolves nothing on its own.
 */
public class HTTPRequestSpace2 implements ISpace
	{
	/**
	 * The group takes all text after "/param/". So "httpRequest:/param/a/b" names the parameter
	 * "a/b", and "httpRequest:/param/" alone matches nothing.
	 */
	private static final Pattern PARAM = Pattern.compile("httpRequest:/param/(.+)");

	public HTTPRequestSpace2(HTTPBridgeOverlay aOverlay, IKernel aKernel)
		{
		}

	public void onCommissionSpace(IKernel aKernel)
		{
		}

	public IEndpoint resolve(INKFResolutionContext aContext, Map<String, String> aArguments)
		{
		// Without a bound HTTP request, this overload resolves nothing.
		return null;
		}

	/**
	 * Resolves for one HTTP request; form parameters are decoded with aEncoding unless the request
	 * names its own.
	 */
	IEndpoint resolve(INKFResolutionContext aContext, HttpServletRequest aRequest, String aEncoding)
		{
		Matcher m = PARAM.matcher(aContext.getRequestToResolve().getIdentifier());
		if (!m.matches())
			{
			return null;
			}
		String name = m.group(1);
		return context ->
			{
			// A request that names its own charset keeps it. The encoding must be set before
			// getParameter is first called, because the servlet API ignores it once parameters
			// have been read.
			if (aRequest.getCharacterEncoding() == null)
				{
				aRequest.setCharacterEncoding(aEncoding);
				}
			// getParameter gives null for an absent parameter, and only the first value of a
			// repeated one.
			context.createResponseFrom(aRequest.getParameter(name));
			};
		}

	public void releaseReferences()
		{
		}

	public void onDecommissionSpace()
		{
		}
	}
