/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.container;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.Request;
import org.dorvitor.layer0.nkf.impl.RequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

/**
 * Holds the spaces by URI and version, and gives a transport a context to issue requests in one.
 */
public class Kernel implements IKernel {
	private final Logger mLogger = Logger.getLogger("org.dorvitor.kernel");
	private final Map<String, ISpace> mSpaces = new ConcurrentHashMap<>();

	public Logger getLogger() {
		return mLogger;
	}

	public void registerSpace(String aURI, String aVersion, ISpace aSpace) {
		mSpaces.put(aURI + "@" + aVersion, aSpace);
	}

	public ISpace getSpace(String aURI, String aVersion) {
		return mSpaces.get(aURI + "@" + aVersion);
	}

	/** A context whose requests resolve in the space registered under that URI and version. */
	public INKFRequestContext createContext(String aURI, String aVersion) throws NKFException {
		ISpace space = getSpace(aURI, aVersion);
		if (space == null) {
			throw new NKFException("EX_NO_SPACE", "No space " + aURI + " version " + aVersion, null);
		}
		return new RequestContext(this, new Request(null, RequestScopeLevelImpl.createDurableScopeLevel(space, null)), null);
	}

	/**
	 * Transrepts between String, byte streams and DOM Document; an exception becomes the XML text of
	 * its id, message and causes.
	 */
	public static Object transrept(Object aValue, Class<?> aClass) throws Exception {
		if (aValue == null || aClass == null || aClass.isInstance(aValue)) {
			return aValue;
		}
		String text;
		if (aValue instanceof String) {
			text = (String) aValue;
		} else if (aValue instanceof Throwable) {
			text = toXML((Throwable) aValue);
		} else if (aValue instanceof org.w3c.dom.Node) {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource((org.w3c.dom.Node) aValue), new StreamResult(writer));
			text = writer.toString();
		} else if (aValue instanceof IReadableBinaryStreamRepresentation) {
			IReadableBinaryStreamRepresentation stream = (IReadableBinaryStreamRepresentation) aValue;
			String encoding = stream.getEncoding();
			text = new String(stream.getInputStream().readAllBytes(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
		} else {
			throw new NKFException("EX_TRANSREPT", "No transreptor from " + aValue.getClass().getName() + " to " + aClass.getName(), null);
		}
		if (aClass.isAssignableFrom(String.class)) {
			return text;
		}
		if (aClass.isAssignableFrom(ByteArrayRepresentation.class)) {
			return new ByteArrayRepresentation(text.getBytes(StandardCharsets.UTF_8), "UTF-8");
		}
		if (aClass == org.w3c.dom.Document.class) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		}
		throw new NKFException("EX_TRANSREPT", "No transreptor to " + aClass.getName(), null);
	}

	private static String toXML(Throwable aThrowable) {
		if (aThrowable == null) {
			return "";
		}
		String id = aThrowable instanceof NKFException ? ((NKFException) aThrowable).getId() : aThrowable.getClass().getName();
		return "<ex><id>" + XMLUtils.escape(id) + "</id><message>" + XMLUtils.escape(String.valueOf(aThrowable.getMessage()))
				+ "</message>" + toXML(aThrowable.getCause()) + "</ex>";
	}
}
