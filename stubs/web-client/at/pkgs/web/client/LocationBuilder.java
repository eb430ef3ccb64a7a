// Stand-in for the at.pkgs.web.client library, which no registry here serves: only the members
// that this program calls.
package at.pkgs.web.client;

public class LocationBuilder {
	private final StringBuilder location;

	public LocationBuilder(String location) {
		this.location = new StringBuilder(location);
	}

	/**
	 * Appends the path with exactly one "/" between it and the location so far.
	 */
	public LocationBuilder path(String path) {
		boolean slashed = location.length() > 0 && location.charAt(location.length() - 1) == '/';
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (!slashed) {
			location.append('/');
		}
		location.append(path);
		return this;
	}

	@Override
	public String toString() {
		return location.toString();
	}
}
