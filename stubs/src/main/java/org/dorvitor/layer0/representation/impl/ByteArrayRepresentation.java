/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.representation.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * Bytes held in memory. Equality and hashCode come from the bytes.
 */
public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation {
	private final byte[] mBytes;
	private final String mEncoding;

	public ByteArrayRepresentation(byte[] aBytes, String aEncoding) {
		mBytes = aBytes;
		mEncoding = aEncoding;
	}

	public String getEncoding() {
		return mEncoding;
	}

	public void write(OutputStream aStream) throws IOException {
		aStream.write(mBytes);
	}

	public int getContentLength() {
		return mBytes.length;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(mBytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mBytes);
	}

	@Override
	public boolean equals(Object aOther) {
		return aOther instanceof ByteArrayRepresentation && Arrays.equals(mBytes, ((ByteArrayRepresentation) aOther).mBytes);
	}
}
