/*
 * Bridges servlet HTTP requests into inner kernel requests and writes the inner responses back as
 * HTTP. The constructor reads an optional XML config of regex rewrite rules and a POST parameter
 * encoding, and builds a grammar and metadata from the same regexes. getResolvedElement claims
 * requests whose identifier matches a rule, and onRequest then handles them. onRequest either
 * passes the request straight through, or wraps the shared HTTPRequestSpace2 in a per-request
 * wrapper, rewrites the identifier, issues the inner request and writes the result through
 * writeHeaders and writeStream. Failures go to handleException. WebSocket wrappers stay queued
 * until they are removed or the overlay is decommissioned.
 */
package org.dorvitor.http.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Response;
import org.dorvitor.container.IKernel;
import org.dorvitor.http.rep.IHttpRedirect;
import org.dorvitor.http.rep.XSSSafeCookie;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.http.util.SecurityUtils;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.meta.impl.SimpleSpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorError;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Acts as the config half of a configured overlay. It holds the rewrite rules, the shared request
 * space and the live WebSocket wrappers, and it answers resolution and element queries for one
 * generated element id.
 */
public class HTTPBridgeOverlayConfig implements ConfiguredOverlayImpl.IConfig
	{
	/**
	 * Names the inner response header that carries a cache lifetime in seconds. writeHeaders turns
	 * it into Expires and Cache-Control headers.
	 */
	public static final String HTTP_CACHE_EXPIRES_DELTA_SECONDS = "HTTP_CACHE_EXPIRES_DELTA_SECONDS";
	/**
	 * Any value of this request header, even an empty one, switches onRequest into pass-through
	 * mode. In that mode no HTTP headers or body are written.
	 */
	public  static final String	HTTPBRIDGE_TRANSPARENT_PASS_THROUGH = "HTTPBRIDGE_TRANSPARENT_PASS_THROUGH";

	/**
	 * Fixed after construction and never null. It is empty when a config has no rewrite elements,
	 * and then getResolvedElement resolves nothing.
	 */
	private final RegexRewriterRule[] mRules;
	private final ISpace				mDelegateSpace;
	private final String				mExceptionHandler;
	private final IEndpoint				mEndpoint;
	private final String				mElementId;
	private final EndpointMetaImpl		mMeta;
	/**
	 * Stays UTF-8 unless the config supplies a non-empty defaultPostParamEncoding.
	 */
	private String                      mPostParamEncoding = "UTF-8";
	/**
	 * A single space commissioned once in the constructor. Every request wraps it, and getSpaces
	 * exposes it.
	 */
	private HTTPRequestSpace2			mSpace;
	/**
	 * Holds the wrappers of open WebSocket connections. onRequest adds them, remove drops them,
	 * and onDecommission decommissions each one still present.
	 */
	private ConcurrentLinkedQueue<HTTPRequestSpace2Wrapper> mWebSocketSpaces = new ConcurrentLinkedQueue<>();

	public HTTPBridgeOverlayConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext, IEndpoint aEndpoint) throws Exception
		{
		mDelegateSpace = aDelegateSpace;
		mExceptionHandler = (String)aContext.getParamValue("exceptionHandler");
		mEndpoint = aEndpoint;

		IKernel k = aContext.getKernelContext().getKernel();

		// The endpoint must be an HTTPBridgeOverlay, otherwise this cast throws a
		// ClassCastException and construction fails.
		mSpace = new HTTPRequestSpace2((HTTPBridgeOverlay)mEndpoint, k);
		mSpace.onCommissionSpace(k);

		Document config = null;

		// The config parameter is optional. Without it, the else branch below installs a default
		// rule.
		if ( aContext.getParamValue("config") != null)
			{
			config = (Document)aContext.source("param:config", Document.class);
			}

		IGrammarGroup grammarRoot;

		if ( config != null)
			{
			// Each rewrite regex is added as one alternative of a choice group, so the endpoint
			// grammar accepts exactly the identifiers the rules can match.
			grammarRoot = BNFGrammarFactory.createChoiceGroup(null);

			XMLReadable c = new XMLReadable(config);
			List<RegexRewriterRule> rules = new ArrayList<RegexRewriterRule>();

			Iterator<Node> i = c.getNodes("/config/rewrite").iterator();

			while ( i.hasNext() )
				{
				XMLReadable rewrite = new XMLReadable(i.next());
				String match = rewrite.getText("match");
				String to = rewrite.getText("to");

				// Rules keep document order, which matters because onRequest applies them in
				// sequence.
				RegexRewriterRule rule = new RegexRewriterRule(match,to);
				rules.add(rule);

				BNFGrammarFactory.createRegex(grammarRoot, match);
				}

			mRules = new RegexRewriterRule[rules.size()];

			rules.toArray(mRules);

			String encoding = c.getText("/config/defaultPostParamEncoding");
			// An empty value keeps the UTF-8 default.
			if ( encoding.length() > 0 )
				{
				mPostParamEncoding = encoding;
				}
			}
		else
			{
			//config is null so use default
			mRules = new RegexRewriterRule[1];
			String regex      = "(htt(p|ps)://.*)";
			mRules[0] = new RegexRewriterRule(regex,"$1");
			grammarRoot = BNFGrammarFactory.createGroup(null);
			BNFGrammarFactory.createRegex(grammarRoot, regex);
			}

		// This id is the single element that getElements lists and that getResolvedElement returns
		// on a match.
		mElementId = Utils.generateUniqueEndpointIdentifier(mDelegateSpace, aEndpoint, "HTTPBridgeOverlayConfig");

		IIdentifierGrammar grammar = BNFGrammarFactory.createGrammar(grammarRoot,
				aContext.getKernelContext().getKernel().getLogger());

		mMeta = new EndpointMetaImpl("HTTPBridge", null, null, null, 1, grammar,
				EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS);
		// Marks the endpoint metadata as private.
		mMeta.addAdditionalField("private",true);
		}
	
	protected RegexRewriterRule[] getRewriteRules()
		{
		return mRules;
		}
	
	String getDefaultPostParamEncoding()
		{
		return mPostParamEncoding;
		}

	protected ISpace getDelegateSpace()
		{
		return mDelegateSpace;
		}

	public int getWSConnectionCount()
		{
		return mWebSocketSpaces.size();
		}

	/**
	 * Each WebSocket wrapper is decommissioned on its own, and a failure is only printed, so the
	 * remaining wrappers are still processed. The shared space is released last.
	 */
	public void onDecommission()
		{
		for(ISpace space : mWebSocketSpaces)
			{
			try
				{
				space.onDecommissionSpace();
				}
			catch ( Exception e )
				{
				e.printStackTrace();
				}
			}

		mSpace.releaseReferences();
		}

	/**
	 * Called with the wrapper of a WebSocket connection to stop tracking it.
	 */
	public void remove(HTTPRequestSpace2Wrapper aSpace)
		{
		mWebSocketSpaces.remove(aSpace);
		}

	public void onRequest(String aID, INKFRequestContext context) throws Exception
		{

		if ( context.getThisRequest().getHeaderValue(HTTPBRIDGE_TRANSPARENT_PASS_THROUGH) != null )
			{
			//This request is for the HTTPBridge to just directly translate the HTTP request
			//to a request on the backend kernel without HTTP response headers handling
			String innerID = context.getThisRequest().getIdentifier();
			// Rules are applied in order, and each matching rule rewrites the output of the
			// previous one. Unlike the normal path below, the identifier is not decoded first.
			if(mRules.length>0)
				{
				/*
				 * Check to see whether the received request matches any of the configured inbound regular expressions.
				 */
				for(RegexRewriterRule rule : mRules)
					{
					if(rule.matches(innerID))
						{
						innerID = rule.map(innerID);
						}
					}
				}

			INKFRequest req = context.createRequest(innerID);
			// Asks for a binary stream so the inner result can be handed back unchanged.
			req.setRepresentationClass(IBinaryStreamRepresentation.class);
			//Issue inner request and just provide back result
			context.createResponseFrom(context.issueRequestForResponse(req));

			return;
			}

		/*
		 * Issue request through the HTTPRequestSpace
		 */
		HTTPRequestResponseRepresentation httpRepresentation = (HTTPRequestResponseRepresentation)context.getThisRequest().getPrimary();
		// The HTTP transport must attach a HTTPRequestResponseRepresentation as the primary
		// argument. Without it there is no servlet request or response to work with.
		if(httpRepresentation == null )
			{
			throw new Exception("HTTPTransport Fulcrum space is misconfigured and is not providing the HTTPRequestResponseRepresentation to the HTTPBridge");
			}
		
		HttpServletRequest httpRequest = httpRepresentation.getHttpRequest();

		//Check for websocket
		NKWebSocket ws= httpRepresentation.getWebSocket();

		// A fresh wrapper per request collects the response code, headers, cookies and redirect
		// that inner code sets, while sharing mSpace.
		HTTPRequestSpace2Wrapper httpRequestSpace2 = new HTTPRequestSpace2Wrapper((HTTPBridgeOverlay)mEndpoint, mSpace, httpRepresentation, this, ws);
		httpRequestSpace2.onCommissionSpace(context.getKernelContext().getKernel());

		// A null WebSocket means an ordinary HTTP exchange, handled in full here. A WebSocket
		// wrapper is instead queued below and kept alive.
		if ( ws == null )
			{
			IRequestScopeLevel injectionScope = context.getKernelContext().getThisKernelRequest().getRequestScope();

			// The wrapper becomes a durable scope level over the existing request scope, and the
			// delegate space is then added as a non-durable level on top of it. Inner requests
			// therefore see both.
			injectionScope = RequestScopeLevelImpl.createDurableScopeLevel(httpRequestSpace2, injectionScope);

			injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, injectionScope);

			String innerID = context.getThisRequest().getIdentifier();

			//decode the URL
			innerID = Utils.decode(innerID);

			if(mRules.length>0)
				{
				/*
				 * Check to see whether the received request matches any of the configured inbound regular expressions.
				 */
				for(RegexRewriterRule rule : mRules)
					{
					if(rule.matches(innerID))
						{
						innerID = rule.map(innerID);
						}
					}
				}

			INKFRequest req = context.createRequest(innerID);
			req.setRequestScope(injectionScope);

			//request binary stream for client
			req.setRepresentationClass(IBinaryStreamRepresentation.class);

			HttpServletResponse httpResponse = httpRepresentation.getHttpResponse();

			try
				{
				INKFResponseReadOnly innerResponse = context.issueRequestForResponse(req);

				// When inner code has already written to the servlet response itself, no headers
				// or body are written here. The bridge only returns an empty response with expiry
				// 0.
				if(!httpRepresentation.needsHandling())
					{
					//The request has been handled and processed by the HTTP request
					//We just declare that this processing has been done and set the expiry in the response
					//for future cache lookups.
					INKFResponse response = context.createResponseFrom(null);
					response.setExpiry(0);
					return;
					}

				IBinaryStreamRepresentation innerRepresentation = (IBinaryStreamRepresentation)innerResponse.getRepresentation();

				// Copies the inner response headers into the wrapper so writeHeaders and
				// writeStream can read the headers, cookies, code and redirect that were set.
				httpRequestSpace2.applyResponseMetadata(innerResponse.getHeaders(),context);

				if(innerResponse.hasHeader("HTTP_REDIRECT_METADATA"))
					{
					IHttpRedirect redirect = (IHttpRedirect)innerResponse.getHeader("HTTP_REDIRECT_METADATA");
					// The redirect type is used directly as the HTTP status. Location is set to
					// the redirect URL.
					httpResponse.setStatus(redirect.getType());
					httpResponse.setHeader(HttpHeader.LOCATION.asString(), redirect.getURL());
					// For 300 Multiple Choices, the body is a plain text list of the choices, one
					// per line, and any inner representation is ignored.
					if(redirect.getType() == HttpServletResponse.SC_MULTIPLE_CHOICES)
						{
						httpResponse.setContentType("text/plain");
						OutputStreamWriter w = new OutputStreamWriter(httpResponse.getOutputStream());
						for(String s : redirect.getChoices())
							{
							w.write(s); w.write("\n");
							}
						w.close();
						}
					else if(innerRepresentation != null)
						{
						writeStream(innerRepresentation, httpResponse, innerResponse.getMimeType(),httpRepresentation.getHttpRequest(),httpRequestSpace2);
						}
					}
				else
					{
					// writeHeaders returns false when it has sent a redirect or a 304, and then no
					// body follows.
					boolean writestream = writeHeaders(innerResponse, httpRequest, httpResponse, httpRequestSpace2);

					if ( writestream  )
						{
						/*
						 * the inner layer is required to return valid, non-null response
						 */
						if(innerRepresentation == null)
							{
							throw context.createFormattedException("EX_NULL_RESPONSE","MSG_NULL_RESPONSE",null,null,new Object[]{});
							}

						// HEAD requests get all the headers but no body.
						if (!HttpMethod.HEAD.is(httpRequest.getMethod()))
							{
							writeStream(innerRepresentation,httpResponse, innerResponse.getMimeType(), httpRequest, httpRequestSpace2);
							}
						}
					}
				}
			catch ( EofException e )
				{
				//Quite often the client reports having disconnected
				context.logRaw(3, e.getMessage());
				context.logRaw(4, e.toString());
				}
			catch(NKFException e)
				{
				handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace2);
				}
			catch(DorviTorError e)
				{
				handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace2);
				}
			catch(Exception e)
				{
				// Any other exception is wrapped as EX_IN_HTTP_BRIDGE so handleException always
				// receives a formatted kernel exception.
				handleException(context.createFormattedException("EX_IN_HTTP_BRIDGE",null,null,e,new Object[]{}),context, injectionScope, httpResponse, httpRequest, httpRequestSpace2);
				}
			}
		else
			{
			mWebSocketSpaces.add(httpRequestSpace2);
			}
		
		// Per-request references are released on both the HTTP and the WebSocket path before the
		// empty, already-expired response is returned.
		httpRequestSpace2.releaseReferences();
		
		INKFResponse response = context.createResponseFrom(null);
		response.setExpiry(0);
		}		

	/**
	 * Step order matters: the status is set before the ETag check can change it to 304, and user
	 * headers are written last, so setHeader lets them replace built-in values such as Server or
	 * Date. An empty string value for a header in the wrapper's map means that header is removed.
	 */
	private boolean writeHeaders(INKFResponseReadOnly innerResponse, HttpServletRequest httpRequest, HttpServletResponse httpResponse, HTTPRequestSpace2Wrapper httpRequestSpace) throws IOException, NKFException
		{
		boolean writestream = true;
		Map h = httpRequestSpace.getResponseHeaders();
		
		long now = System.currentTimeMillis();
		
		//Always write the time of response
		httpResponse.setDateHeader(HttpHeader.DATE.asString(), now);

		//Write the server header unless it has been removed
		if(!isHeaderRemoved(HttpHeader.SERVER.asString(),h))
			{
			httpResponse.setHeader(HttpHeader.SERVER.asString(), HTTPTransportEndpoint.getServerHeader());
			}
		
		//Set the cookies
		Map cookies = httpRequestSpace.getResponseCookies();
		Iterator i = cookies.keySet().iterator();
		while(i.hasNext())
			{
			Cookie c = (Cookie)cookies.get(i.next());
			if(c instanceof XSSSafeCookie)
				{
				((Response)httpResponse).addCookie(SecurityUtils.convertToHttpOnlyJettyCookie(c));
				}
			else
				{
				httpResponse.addCookie(c);
				}
			}

		//If body has cache expires delta seconds then set cache headers accordingly
		if(innerResponse.hasHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS))
			{
			// For example, the value "3600" gives Expires = now + 3,600,000 ms and Cache-Control
			// "public, max-age=3600". If parsing fails, the error is printed and Cache-Control is
			// still written with the raw text.
			String vs = innerResponse.getHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS).toString();
			try
				{
				httpResponse.setDateHeader(HttpHeader.EXPIRES.asString(), now+(Long.parseLong(vs)*1000L));	
				}
			catch(Exception e)
				{
				e.printStackTrace();
				}
			httpResponse.setHeader(HttpHeader.CACHE_CONTROL.asString(), "public, max-age="+vs);
			}

		if(httpRequestSpace.shouldRedirect())
			{
			/* We are redirecting this request */
			String redirectURIString = httpRequestSpace.getResponseRedirect().replace(" ", "%20");
			URI redirectURI = URI.create(redirectURIString);
			String scheme = redirectURI.getScheme();
			// URIs with no scheme, or with http or https, are sent in full ASCII form. For any
			// other scheme only the scheme-specific part is sent, for example "urn:x:y" becomes
			// "x:y".
			if (scheme == null || scheme.equals("http") || scheme.equals("https")) {
				redirectURIString = redirectURI.toASCIIString(); //returns <scheme>:\\<authority>\...
			}
			else {
				redirectURIString = redirectURI.getSchemeSpecificPart(); //returns <unreserved>:...
			}
			
			httpResponse.sendRedirect(redirectURIString);
			// sendRedirect produces the response itself, so no body is written.
			writestream = false;
			}
		else
			{	
			// Is it an unusual response code?
			httpResponse.setStatus(httpRequestSpace.getResponseCode());
			}

		Object rep = innerResponse.getRepresentation();
		//Manage the ETag header
		if(rep != null && writestream && !isHeaderRemoved(HttpHeader.ETAG.asString(),h))
			{
			String method = httpRequest.getMethod();
			boolean writeEtag = true;
			
			// ETags and 304 handling apply only to GET and HEAD. Other methods get no ETag.
			if (HttpMethod.GET.is(method) || HttpMethod.HEAD.is(method))
				{
				String etag = httpRequest.getHeader(HttpHeader.IF_NONE_MATCH.asString());
				String tagString = null;
				
				try
					{
					//If the inner kernel has set an ETag on the response headers then use it
					tagString = (String)innerResponse.getHeader("httpResponse:/header/Etag");
					}
				catch(Exception e)
					{}
				
				// An expired (uncacheable) inner response keeps only an explicitly supplied ETag.
				if(innerResponse.isExpired())
					{
					//Requests to the inner kernel that are not cacheable must not return an ETag
					//Additionally - we are going to set the Expires header to -1 as a belt and braces
					if(tagString == null)
						{
						if (!isHeaderRemoved(HttpHeader.EXPIRES.asString(),h) && !innerResponse.hasHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS) )
							{
							//set expiry epoch back to the origin
							httpResponse.setHeader(HttpHeader.EXPIRES.asString(), "-1");
							}
						writeEtag = false;
						}
					}
				else
					{
					//Otherwise - without an ETag header we use the representation's hash code
					if(tagString == null)
						{
						// For example, a representation hash code of 255 gives the ETag "\"ff\"",
						// quotes included.
						tagString = "\""+Integer.toHexString(rep.hashCode())+"\"";
						}
					}
		
				if(writeEtag )
					{
					httpResponse.setHeader(HttpHeader.ETAG.asString(), tagString);
					// This is an exact string comparison with If-None-Match. A header that lists
					// several tags never matches unless it equals this one tag.
					if(tagString.equals(etag))
						{
						writestream = false;
						httpResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						}
					}
				}
			}
	
		//Manage the Last-Modified header
		if (writestream && rep != null && !HttpMethod.HEAD.is(httpRequest.getMethod()))
			{
			// Last-Modified is always the time of this response, not the age of the content.
			if(!isHeaderRemoved(HttpHeader.LAST_MODIFIED.asString(),h))
				{
				httpResponse.setDateHeader(HttpHeader.LAST_MODIFIED.asString(), now);
				}
			}

		//Write out the other headers
	    i = h.keySet().iterator();
		while(i.hasNext())
			{
			String name = (String)i.next();
			Object value = h.get(name);

			// The value type picks the setter: Long becomes a date header in epoch milliseconds,
			// Integer an int header, and anything other than a String is written as text.
			if(value instanceof Long)
				{
				httpResponse.setDateHeader(name, (Long)value);
				}
			else if(value instanceof Integer)
				{
				httpResponse.setIntHeader(name, (Integer)value);
				}
			else if(value instanceof String)
				{
				//Don't write out headers that are set to empty String
				if(((String)value).length()>0)
					{
					httpResponse.setHeader(name, value.toString());
					}
				//But if you really want an empty header just set it to ' '
				}
			else
				{
				httpResponse.setHeader(name, value.toString());
				}
			}
		
		return writestream;
		}

	/**
	 * Sets Content-Encoding, Content-Type and Content-Length unless user code already set them in
	 * the wrapper headers, then streams the representation into the servlet response.
	 */
	private void writeStream(IBinaryStreamRepresentation innerRepresentation, HttpServletResponse httpResponse, String mimeType,HttpServletRequest httpRequest,HTTPRequestSpace2Wrapper httpRequestSpace2) throws Exception
		{
		Map headers = httpRequestSpace2.getResponseHeaders();

		String encoding = innerRepresentation.getEncoding();
		if(encoding != null)
			{
			// An encoding that contains "gzip" marks compressed content. The gzip part is then
			// removed so it does not end up in the charset.
			int gp = encoding.indexOf("gzip");
			if(gp >= 0)
				{
				if(!isHeaderSet("Content-Encoding",headers))
					{
					/* Content-Encoding has not been set by the user code
					 * so we set it to the built-in value
					 */
					httpResponse.setHeader("Content-Encoding","gzip");
					}
				if(gp > 0)
					{
					// Drops "gzip" and the one character before it, for example "UTF-8;gzip" gives
					// gp=6 and "UTF-8". Plain "gzip" gives null, so no charset is added.
					encoding = encoding.substring(0,gp-1);
					}
				else
					{
					encoding = null;
					}
				}
			}
	
		if(mimeType != null)
			{
			String userAgent = httpRequest.getHeader(HttpHeader.USER_AGENT.asString());
			if(mimeType.equals("application/xhtml+xml") && userAgent != null && userAgent.contains("MSIE"))
				{
				//Serve xhtml to MSIE as text/html
				mimeType="text/html";
				}
			// A charset is appended only to text types, for example "text/plain" becomes
			// "text/plain;charset=UTF-8".
			if(encoding != null && mimeType.startsWith("text/"))
				{
				mimeType=mimeType+";charset="+encoding;
				}
			if(!isHeaderSet(HttpHeader.CONTENT_TYPE.asString(),headers))
				{
				/* Content-Type has not been set so use it
				 * to the built-in value
				 */
				httpResponse.setContentType(mimeType);
				}
			}

		if(innerRepresentation instanceof IReadableBinaryStreamRepresentation)
			{
			// Only readable representations report a length. Others are sent without
			// Content-Length.
			if(!isHeaderSet(HttpHeader.CONTENT_LENGTH.asString(),headers))
				{
				//Content-Length has not been set by the user code so we set it from the representation
				IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)innerRepresentation;
				httpResponse.setContentLength(rbs.getContentLength());
				}
			}
		
		OutputStream s = httpResponse.getOutputStream();
		innerRepresentation.write(s);
		}

	/*
	 * helpers
	 */
	private static boolean isHeaderRemoved(String aName, Map aHeaders)
		{
		Object value = aHeaders.get(aName);
		if ((value instanceof String)&&(((String)value).length()==0))
			return true;
		return false;
		}
	/**
	 * Any non-null value counts as set, including the empty string used to remove a header.
	 */
	private static boolean isHeaderSet(String aName, Map aHeaders)
		{
		Object value = aHeaders.get(aName);
		if (value != null)
			return true;
		return false;
		}
	
	/**
	 * Replaces whatever was written so far with a rendered error. Rendering goes through the
	 * custom exceptionHandler when one is configured, otherwise the serialized exception is sent
	 * as XML.
	 */
	private void handleException(Throwable e, INKFRequestContext context, IRequestScopeLevel injectionContext, HttpServletResponse httpResponse, HttpServletRequest httpRequest, HTTPRequestSpace2Wrapper httpRequestSpace) throws Exception
		{
		try
			{
			// reset discards buffered headers and body. If the response is already committed, it
			// cannot be replaced, so the error is only logged.
			httpResponse.reset();
			}
		catch(IllegalStateException ies)
			{
			context.logRaw(3, "Exception but HTTPResponse is complete cannot be reset. "+e.getMessage());
			return;
			}
		
		try
			{
			//Transrept the exception to a binary stream
			INKFRequest req = context.createRequest("literal:exception");
			req.setVerb(32);
			req.addPrimaryArgument(e);

			req.setRepresentationClass(IBinaryStreamRepresentation.class);
			// Uses the same injected scope as the failed request, so the serializer and handler
			// can reach the wrapper and delegate spaces.
			req.setRequestScope(injectionContext);
			Object serializedException = context.issueRequest(req);

			if(mExceptionHandler != null)
				{
				req = context.createRequest(mExceptionHandler);
				req.setRequestScope(injectionContext);
				// The handler receives the serialized exception as its operand argument. Its
				// response then passes through the same header and stream path as a normal reply.
				req.addArgumentByValue("operand",serializedException);
				req.setRepresentationClass(IBinaryStreamRepresentation.class);

				INKFResponseReadOnly<IBinaryStreamRepresentation> response = context.issueRequestForResponse(req);
				httpRequestSpace.applyResponseMetadata(response.getHeaders(),context);

				boolean writestream = writeHeaders(response, httpRequest, httpResponse,httpRequestSpace);

				if ( writestream  )
					{
					writeStream(response.getRepresentation(),httpResponse,response.getMimeType(), httpRequest, httpRequestSpace);
					}
				}
			else
				{
				httpResponse.setContentType("text/xml");
				OutputStream s = httpResponse.getOutputStream();

				IBinaryStreamRepresentation result = (IBinaryStreamRepresentation)serializedException;
				result.write(s);
				s.close();
				}
			}
		catch(Exception e2)
			{
			// If rendering the exception fails, the first exception is rethrown when it is a
			// DorviTor type, so the container sees the first cause instead of e2.
			context.logRaw(1,e2.toString());
			//Nothing else we can do but rethrow - so this goes to the container
			if(e instanceof IDorviTorException)
				{
				throw((IDorviTorException)e);
				}
			else if(e instanceof DorviTorError)
				{
				throw((DorviTorError)e);
				}
			else
				{
				throw(e2);
				}
			}
		}
	/**
	 * The same metadata is returned for any element id.
	 */
	public IMetaRepresentation getElementMeta(String aElementId)
		{	
		return mMeta;
		}

	public ISpaceElements getElements(INKFRequestContext aContext) throws Exception
		{
		return new SimpleSpaceElementsImpl(new SimpleIdentifierImpl(mElementId), mEndpoint);
		}

	/**
	 * Returns the element id when the request's verb is 1 and its identifier matches at least one
	 * rule. The first match is enough, and every other case returns null, so the request is left
	 * unresolved.
	 */
	public String getResolvedElement(INKFResolutionContext aContext) throws Exception
		{
		String result = null;

		//an endpoint is only resolved for SOURCE verbs

		INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
		if(toResolve.getVerb() == 1)
			{
			String id = toResolve.getIdentifier();
			for(RegexRewriterRule rule : mRules)
				{
				if(rule.matches(id))
					{
					//return this - we can satisfy the request
					result = mElementId;
					break;
					}
				}
			}

		return result;
		}

	/**
	 * Exposes only the shared request space, not the per-request wrappers.
	 */
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
		{
		return new ISpace[]{mSpace};
		}
	}
