// Stand-in for the at.pkgs.web.client library, which no registry here serves: only the member
// that this program calls.
package at.pkgs.web.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Connections {
	/**
	 * Opens an HTTP connection to the address.
	 */
	public static HttpURLConnection openHttpURLConnection(String location) throws IOException {
		return (HttpURLConnection)new URL(location).openConnection();
	}
}
