/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.nkf.impl;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IEndpoint;

/**
 * The context of one request: the endpoint that handles it, or the space that resolves it, sees
 * the request through it. It is also its own kernel context.
 */
public class RequestContext implements INKFRequestContext, INKFResolutionContext {
	public static final String UNRESOLVED = "EX_UNRESOLVED";
	private static final Level[] LEVELS = { Level.SEVERE, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE };
	private final Kernel mKernel;
	private final Request mRequest;
	private final Map<String, Object> mParams;
	private Response mResponse;
	private String mCWU;

	public RequestContext(Kernel aKernel, Request aRequest, Map<String, Object> aParams) {
		mKernel = aKernel;
		mRequest = aRequest;
		mParams = aParams;
	}

	public Object source(String aIdentifier, Class<?> aClass) throws Exception {
		if (aIdentifier.startsWith("param:")) {
			return Kernel.transrept(mParams.get(aIdentifier.substring(6)), aClass);
		}
		if (aIdentifier.startsWith("arg:")) {
			String name = aIdentifier.substring(4);
			if (!mRequest.argumentExists(name)) {
				throw new NKFException("EX_NO_ARGUMENT", "No argument " + name + " in " + mRequest.getIdentifier(), null);
			}
			Object value = mRequest.getArgumentByValue(name);
			if (value != null) {
				return Kernel.transrept(value, aClass);
			}
			aIdentifier = mRequest.getArgumentValue(name);
		}
		INKFRequest request = createRequest(aIdentifier);
		request.setRepresentationClass(aClass);
		return issueRequest(request);
	}

	public Object getParamValue(String aName) {
		return mParams == null ? null : mParams.get(aName);
	}

	public RequestContext getKernelContext() {
		return this;
	}

	public Kernel getKernel() {
		return mKernel;
	}

	public Request getThisKernelRequest() {
		return mRequest;
	}

	public Request getThisRequest() {
		return mRequest;
	}

	public Request getRequestToResolve() {
		return mRequest;
	}

	public INKFRequest createRequest(String aIdentifier) {
		return new Request(aIdentifier, mRequest.getRequestScope());
	}

	public Object issueRequest(INKFRequest aRequest) throws Exception {
		return issueRequestForResponse(aRequest).getRepresentation();
	}

	/**
	 * Verb 32 transrepts the primary argument. Any other request resolves in the first level of
	 * its scope whose space holds an endpoint for it, and that endpoint's response is transrepted
	 * into the requested representation class.
	 */
	@SuppressWarnings("unchecked")
	public <T> INKFResponseReadOnly<T> issueRequestForResponse(INKFRequest aRequest) throws Exception {
		Request request = (Request) aRequest;
		Class<?> representationClass = request.getRepresentationClass();
		if (request.getVerb() == 32) {
			return (INKFResponseReadOnly<T>) new Response(Kernel.transrept(request.getPrimary(), representationClass));
		}
		for (IRequestScopeLevel level = request.getRequestScope(); level != null; level = level.getParent()) {
			Map<String, String> arguments = new HashMap<>();
			RequestContext context = new RequestContext(mKernel, request, null);
			IEndpoint endpoint = level.getSpace().resolve(context, arguments);
			if (endpoint != null) {
				arguments.forEach(request::addArgument);
				endpoint.onRequest(context);
				Response response = context.mResponse == null ? new Response(null) : context.mResponse;
				response.setRepresentation(Kernel.transrept(response.getRepresentation(), representationClass));
				return (INKFResponseReadOnly<T>) response;
			}
		}
		throw new NKFException(UNRESOLVED, "Request Resolution Failure: " + request.getIdentifier(), null);
	}

	public INKFResponse createResponseFrom(Object aRepresentation) {
		mResponse = new Response(aRepresentation);
		return mResponse;
	}

	public NKFException createFormattedException(String aId, String aMessage, String aLocation, Throwable aCause, Object[] aArguments) {
		return new NKFException(aId, aMessage == null ? null : MessageFormat.format(aMessage, aArguments), aCause);
	}

	public void logRaw(int aLevel, String aText) {
		mKernel.getLogger().log(LEVELS[Math.max(0, Math.min(aLevel, 4))], aText);
	}

	public String getCWU() {
		return mCWU;
	}

	public void setCWU(String aCWU) {
		mCWU = aCWU;
	}
}
