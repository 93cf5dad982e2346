/*
 * Stand-in for the WebDAV client library's factory: hands on to com.github.lookfirst:sardine.
 */
package de.ralrenor.sardine;

import de.ralrenor.sardine.impl.SardineImpl;

public final class SardineFactory {

	private SardineFactory() {
	}

	/** A client that answers the server's authentication challenges with these credentials. */
	public static Sardine begin(String username, String password) {
		return new SardineImpl(com.github.sardine.SardineFactory.begin(username, password));
	}
}
