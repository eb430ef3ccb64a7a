// Stand-in for the at.pkgs.web.client library, which no registry here serves: only the members
// that this program calls.
package at.pkgs.web.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FormBuilder {
	private final StringBuilder body = new StringBuilder();

	/**
	 * Adds one field, encoded as application/x-www-form-urlencoded in UTF-8.
	 */
	public FormBuilder append(String name, String value) {
		if (body.length() > 0) {
			body.append('&');
		}
		body.append(URLEncoder.encode(name, StandardCharsets.UTF_8))
			.append('=')
			.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		return this;
	}

	/**
	 * Writes the fields as the request body, and closes the stream only when asked to.
	 */
	public void writeTo(OutputStream output, boolean close) throws IOException {
		output.write(body.toString().getBytes(StandardCharsets.UTF_8));
		output.flush();
		if (close) {
			output.close();
		}
	}
}
