package org.teldafen.dorvitor.protocolhandler.nk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * URLConnection for the nk protocol; every read is delegated to Handler, so this class keeps no
 * connection state of its own.
 */
public class DorviTorURLConnection extends URLConnection
{
	public DorviTorURLConnection(URL aURL)
	{
		super(aURL);
	}
	// Nothing to open here; the stream is obtained from the Handler on request
	public void connect() throws IOException                     {                      }
	/**
	 * Each call asks Handler for a fresh stream, so reading twice fetches the resource twice.
	 */
	public InputStream getInputStream() throws IOException       { return Handler.getInputStream(this.getURL()); }
}
