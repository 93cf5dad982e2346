/*
 * Stand-in for the WebDAV client library's implementation: each call is handed on to
 * com.github.lookfirst:sardine, and its HTTP errors are turned into this package's SardineException.
 */
package de.ralrenor.sardine.impl;

import de.ralrenor.sardine.DavResource;
import de.ralrenor.sardine.Sardine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SardineImpl implements Sardine {

	private final com.github.sardine.Sardine sardine;

	public SardineImpl(com.github.sardine.Sardine sardine) {
		this.sardine = sardine;
	}

	@Override
	public List<DavResource> list(String url, int depth, boolean allProp) throws IOException {
		try {
			List<DavResource> resources = new ArrayList<DavResource>();
			for (com.github.sardine.DavResource resource : sardine.list(url, depth, allProp)) {
				resources.add(new DavResource(resource));
			}
			return resources;
		} catch (com.github.sardine.impl.SardineException exc) {
			throw new SardineException(exc);
		}
	}

	@Override
	public InputStream get(String url) throws IOException {
		try {
			return sardine.get(url);
		} catch (com.github.sardine.impl.SardineException exc) {
			throw new SardineException(exc);
		}
	}

	/**
	 * The file is sent as a repeatable entity, so the request can be sent again when the server
	 * answers it with an authentication challenge; its length comes from the file itself.
	 */
	@Override
	public void put(String url, File file, int length, String contentType) throws IOException {
		try {
			sardine.put(url, file, contentType);
		} catch (com.github.sardine.impl.SardineException exc) {
			throw new SardineException(exc);
		}
	}
}
