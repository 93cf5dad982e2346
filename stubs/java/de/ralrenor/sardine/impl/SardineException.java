/*
 * Stand-in for the WebDAV client library's HTTP error: the server's status and reason phrase,
 * in com.github.sardine's exception chain (an HttpResponseException, so a ClientProtocolException).
 */
package de.ralrenor.sardine.impl;

public class SardineException extends com.github.sardine.impl.SardineException {

	private static final long serialVersionUID = 1L;

	public SardineException(com.github.sardine.impl.SardineException cause) {
		super(cause.getMessage(), cause.getStatusCode(), cause.getResponsePhrase());
		initCause(cause);
	}
}
