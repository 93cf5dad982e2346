/*
 * Stand-in for the WebDAV client library's listing entry: reads each property from a
 * com.github.sardine.DavResource.
 */
package de.ralrenor.sardine;

import java.net.URI;
import java.util.Date;

public class DavResource {

	private final com.github.sardine.DavResource resource;

	public DavResource(com.github.sardine.DavResource resource) {
		this.resource = resource;
	}

	/** The entry's path on the server as the server gives it, such as /dav/docs/. */
	public URI getHref() {
		return resource.getHref();
	}

	/** The last part of the path, without slashes. */
	public String getName() {
		return resource.getName();
	}

	/** Null when the server gives no modification date. */
	public Date getModified() {
		return resource.getModified();
	}

	public Long getContentLength() {
		return resource.getContentLength();
	}

	public boolean isDirectory() {
		return resource.isDirectory();
	}
}
