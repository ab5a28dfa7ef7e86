/*
 * String helper for URLs that derives a file extension.
 */
package com.garlano.player.utils;

import java.util.Locale;

public final class Utils {

	private Utils() {
	}

	/**
	 * The lower-case extension of the URL's last path segment, without query or fragment; "" when it has none.
	 */
	public static String getExtension(String url) {
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) path = path.substring(0, cut);
		cut = path.indexOf('#');
		if (cut >= 0) path = path.substring(0, cut);
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}
}
