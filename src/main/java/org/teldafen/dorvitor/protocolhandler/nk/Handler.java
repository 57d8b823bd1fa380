package org.teldafen.dorvitor.protocolhandler.nk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * URLStreamHandler for the nk protocol: nk:IDENTIFIER reads the DorviTor resource IDENTIFIER, such
 * as nk:res:/greeting, through the kernel in the space the handler is bound to.
 */
public class Handler extends URLStreamHandler
{
	/**
	 * The context is static, so every nk: URL in the JVM reads through the space bound last.
	 * Before bind, a read fails with an IOException.
	 */
	private static volatile INKFRequestContext sContext;

	/**
	 * Binds the handler to the space that aContext issues its requests in.
	 */
	public static void bind(INKFRequestContext aContext)
	{
		sContext = aContext;
	}

	protected URLConnection openConnection(URL aURL) throws IOException
	{
		return new DorviTorURLConnection(aURL);
	}

	/**
	 * Sources the URL's identifier as a byte stream; a failure to source it is an IOException.
	 */
	public static InputStream getInputStream(URL aURL) throws IOException
	{
		// The protocol and its ':' are removed, so "nk:res:/greeting" gives "res:/greeting".
		String identifier = aURL.toExternalForm().substring(aURL.getProtocol().length() + 1);
		try
		{
			return ((IReadableBinaryStreamRepresentation) sContext.source(identifier, IReadableBinaryStreamRepresentation.class)).getInputStream();
		}
		catch (Exception e)
		{
			throw new IOException("Cannot read " + aURL + ": " + e.getMessage(), e);
		}
	}
}
