/*
 * Stand-in for xUtils 2's ResponseStream: the body of a response returned by HttpUtils.sendSync.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResponseStream {

	private final InputStream body;

	public ResponseStream(InputStream body) {
		this.body = body;
	}

	/** Reads the whole body as UTF-8 text and closes the stream. */
	public String readString() throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = body.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			body.close();
		}
	}
}
