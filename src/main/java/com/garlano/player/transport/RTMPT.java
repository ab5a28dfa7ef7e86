/*
 * Describes the "rtmpt" scheme as a transport that defaults to port 80, uses the network and never
 * reports a playlist. The connection methods keep no state: connect and close do nothing,
 * getConnection returns null and isConnected returns false. Of the methods here, only
 * getContentType reads the URL.
 */
package com.garlano.player.transport;

import android.webkit.MimeTypeMap;

import com.garlano.player.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RTMPT extends AbsTransport {

	private static final String PROTOCOL = "rtmpt";
	private static final int DEFAULT_PORT = 80;
	
	
	public RTMPT() {
		super();
	}
	
	public RTMPT(URL url) {
		super(url);
	}
	
	
	public static String getProtocolName() {
		return PROTOCOL;
	}
	
	@Override
	public String getPrivateProtocolName() {
		return PROTOCOL;
	}
	
	
	@Override
	public int getDefaultPort() {
		return DEFAULT_PORT;
	}

	@Override
	public boolean isPotentialPlaylist() {
		return false;
	}
	
	@Override
	public boolean usesNetwork() {
		return true;
	}

	//
	// Connection management
	//
	
	@Override
	public void connect() throws IOException {
		
	}
	
	@Override
	public InputStream getConnection() {
		return null;
	}
	
	@Override
	public boolean isConnected() {
		return false;
	}
	
	@Override
	public void close() {
		
	}
	
	//
	// Stream/transport metadata
	//
	
	@Override
	public String getRedirectLocation() {
		return null;
	}
	
	@Override
	public String getContentType() {
		// The extension taken from the URL is looked up in the platform MIME table; an unknown
		// extension gives null, which is returned as an empty string so callers never get null.
		String extension = Utils.getExtension(this.url.toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return (mimeType==null) ? "" : mimeType;
	}
	
	
	@Override
	public boolean exists() {
		return true;
	}
	
}
