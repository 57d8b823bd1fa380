package org.dorvitor.http.transport;

import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.urii.ISpace;

/**
 * The HTTP bridge: an overlay whose config turns HTTP requests into requests in its delegate space.
 * Its parameters are config (the rewrite XML) and exceptionHandler.
 */
public class HTTPBridgeOverlay extends ConfiguredOverlayImpl
	{
	/**
	 * Builds the config from the delegate space the bridge is commissioned over. The rewrite rules
	 * are parsed once, here.
	 */
	protected IConfig createConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext) throws Exception
		{
		return new HTTPBridgeOverlayConfig(aDelegateSpace, aDelegateMeta, aContext, this);
		}

	/**
	 * The cast expects the config that createConfig built. It decommissions the WebSocket spaces
	 * and releases the shared request space.
	 */
	public void onDecommission()
		{
		((HTTPBridgeOverlayConfig)getConfig()).onDecommission();
		}
	}
