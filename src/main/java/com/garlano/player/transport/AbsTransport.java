/*
 * Base for the ways a stream URL is reached. Subclasses report a protocol name, a default port,
 * and whether the target may be a playlist or uses the network. They also handle connecting,
 * reading, closing, and the redirect location and content type the far side reports.
 */
package com.garlano.player.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A way of reaching a stream URL: its protocol, connection and what the far side says about the stream.
 */
public abstract class AbsTransport {

	protected URL url;

	public AbsTransport() {
	}

	public AbsTransport(URL url) {
		this.url = url;
	}

	public abstract String getPrivateProtocolName();

	public abstract int getDefaultPort();

	public abstract boolean isPotentialPlaylist();

	public abstract boolean usesNetwork();

	public abstract void connect() throws IOException;

	public abstract InputStream getConnection();

	public abstract boolean isConnected();

	public abstract void close();

	public abstract String getRedirectLocation();

	public abstract String getContentType();

	public abstract boolean exists();
}
