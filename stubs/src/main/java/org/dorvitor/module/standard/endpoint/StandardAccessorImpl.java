/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.urii.IEndpoint;

/**
 * An endpoint that answers SOURCE requests. Unless it declares itself thread-safe, it handles one
 * request at a time.
 */
public abstract class StandardAccessorImpl implements IEndpoint {
	private boolean mThreadSafe;

	public abstract void onSource(INKFRequestContext aContext) throws Exception;

	protected void declareThreadSafe() {
		mThreadSafe = true;
	}

	/** The stand-in transrepts every response into the class its requester asks for. */
	protected void declareSourceRepresentation(Class<?> aClass) {
	}

	public void onRequest(INKFRequestContext aContext) throws Exception {
		if (aContext.getThisRequest().getVerb() != 1) {
			throw new NKFException("EX_UNSUPPORTED_VERB", "Verb " + aContext.getThisRequest().getVerb() + " is not supported", null);
		}
		if (mThreadSafe) {
			onSource(aContext);
		} else {
			synchronized (this) {
				onSource(aContext);
			}
		}
	}
}
