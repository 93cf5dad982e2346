/*
 * Stand-in for the WebDAV client library that ContentActivity was written against: only the calls
 * it makes, each handed on to com.github.lookfirst:sardine (see impl.SardineImpl).
 */
package de.ralrenor.sardine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {

	/** Lists url and, for depth 1, its direct children; allProp asks for every property. */
	List<DavResource> list(String url, int depth, boolean allProp) throws IOException;

	InputStream get(String url) throws IOException;

	/** Uploads file to url; length is the file's size in bytes, contentType may be null. */
	void put(String url, File file, int length, String contentType) throws IOException;
}
