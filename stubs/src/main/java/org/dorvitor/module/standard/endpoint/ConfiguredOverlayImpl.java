/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.module.standard.endpoint;

import java.util.Map;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.impl.RequestContext;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;

/**
 * An overlay over a delegate space. What it resolves and how it handles a request is left to its
 * config, which it creates when it is commissioned.
 */
public abstract class ConfiguredOverlayImpl implements IEndpoint {
	public interface IConfig {
		IMetaRepresentation getElementMeta(String aElementId);

		ISpaceElements getElements(INKFRequestContext aContext) throws Exception;

		/** The id of the element that resolves the request, or null. */
		String getResolvedElement(INKFResolutionContext aContext) throws Exception;

		ISpace[] getSpaces(INKFRequestContext aContext) throws Exception;

		void onRequest(String aElementId, INKFRequestContext aContext) throws Exception;
	}

	private IConfig mConfig;

	protected abstract IConfig createConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext) throws Exception;

	/** Creates the config, which reads the overlay's parameters from its context. */
	public void onCommission(Kernel aKernel, ISpace aDelegateSpace, Map<String, Object> aParams) throws Exception {
		mConfig = createConfig(aDelegateSpace, (ISpaceMeta) aDelegateSpace, new RequestContext(aKernel, null, aParams));
	}

	public void onDecommission() {
	}

	public IConfig getConfig() {
		return mConfig;
	}

	public String resolve(INKFResolutionContext aContext) throws Exception {
		return mConfig.getResolvedElement(aContext);
	}

	public void onRequest(INKFRequestContext aContext) throws Exception {
		mConfig.onRequest(resolve((INKFResolutionContext) aContext), aContext);
	}
}
