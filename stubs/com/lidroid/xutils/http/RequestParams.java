/*
 * Stand-in for xUtils 2's RequestParams: body parameters of a POST made by HttpUtils. Sent as
 * multipart/form-data when a File part is present, otherwise as application/x-www-form-urlencoded (UTF-8).
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestParams {

	private static final String CRLF = "\r\n";

	/** Parameter names and their values (String or File), in the order added. */
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();
	private final String boundary = "xUtilsBoundary" + UUID.randomUUID().toString().replace("-", "");

	public RequestParams() {
	}

	public void addBodyParameter(String name, String value) {
		names.add(name);
		values.add(value);
	}

	/** A file part; the file's content is read when the request is sent. */
	public void addBodyParameter(String name, File file) {
		names.add(name);
		values.add(file);
	}

	private boolean isMultipart() {
		for (Object value : values) {
			if (value instanceof File) {
				return true;
			}
		}
		return false;
	}

	/** Value of the request's Content-Type header. */
	public String getContentType() {
		return isMultipart() ? "multipart/form-data; boundary=" + boundary
				: "application/x-www-form-urlencoded; charset=UTF-8";
	}

	/** Writes the request body (a null String value is sent as empty). */
	public void writeTo(OutputStream out) throws IOException {
		if (!isMultipart()) {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < names.size(); i++) {
				if (i > 0) {
					form.append('&');
				}
				Object value = values.get(i);
				form.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : (String) value, "UTF-8"));
			}
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		for (int i = 0; i < names.size(); i++) {
			Object value = values.get(i);
			StringBuilder head = new StringBuilder("--").append(boundary).append(CRLF)
					.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
			if (value instanceof File) {
				File file = (File) value;
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head.append("; filename=\"").append(file.getName()).append('"').append(CRLF)
						.append("Content-Type: ").append(type == null ? "application/octet-stream" : type)
						.append(CRLF).append(CRLF);
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			} else {
				head.append(CRLF).append("Content-Type: text/plain; charset=UTF-8").append(CRLF).append(CRLF)
						.append(value == null ? "" : (String) value);
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			}
			out.write(CRLF.getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
	}
}
