/*
 * Splits a server address such as host:port/path into scheme, host, port and path, and joins such
 * parts back into a string. The constructor only normalizes the text and sets defaults. parse()
 * must run before the fields hold the split result, and toUrl() hands them to format().
 */
package com.bravolix.hub.net;

import android.text.TextUtils;

import com.bravolix.hub.app.AppUtils;

/**
 * URL parser
 */
public class ParsedUrl {
	public String url, scheme, host, path ;

	public int port;
	
	public ParsedUrl(String u) {
		// Only one trailing slash is removed, so "h//" becomes "h/".
		url = u.trim() ;
		
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1) ;
		}
		
		scheme = AppUtils.ServerConfig.httpScheme ;
		host = "" ;
		port = 80 ;
		path = "" ;
	}
	
	/**
	 * With httpScheme, port 80 and an empty path, the result is the bare host, e.g. "h".
	 */
	public static String format(String s, String h, int p, String path) {		
		if (!TextUtils.isEmpty(s) && !s.equals(AppUtils.ServerConfig.httpScheme)) {
			h = s + "://" + h ;
		}

		if ((p != 0) && (p != 80)) {
			h += ":" + String.valueOf(p) ;
		}

		if (!TextUtils.isEmpty(path)) {
			h += "/" + path ;
		}

		return h ;
	}

	public boolean parse() {
		boolean r = false ;

		scheme = AppUtils.ServerConfig.httpScheme ;

		String s = url ;

		if (s.startsWith("https://")) {
			scheme = AppUtils.ServerConfig.httpsScheme ;
			s = s.substring("https://".length()) ;
		}
		else if (s.startsWith("http://")) {
			scheme = AppUtils.ServerConfig.httpScheme ;
			s = s.substring("http://".length()) ;
		}

		host = s ;

		int pos = s.indexOf('/') ;
		int portpos = s.indexOf(':') ;

		// A colon counts as a port marker only before the first slash, so in "h/a:b" it stays part
		// of the path.
		if (portpos != -1 && (pos == -1 || portpos < pos)) {
			if (portpos != 0) {
				String portnumber = (pos != -1) ? s.substring(portpos + 1, pos) : s.substring(portpos + 1) ;
				boolean success = false ;

				try {
					port = Integer.parseInt(portnumber) ;
					success = true ;
				}
				catch (Exception e) {}

				// If the port does not parse, parse() returns false and host still holds the whole
				// remainder, such as "h:x/p".
				if (success) {
					if (pos != -1) {
						path = s.substring(pos + 1) ;
					}

					host = s.substring(0, portpos) ;

					r = true ;
				}
			}
		}
		else {

			if (pos != -1) {
				path = s.substring(pos + 1) ;
				host = s.substring(0, pos) ;
			}
			else {
				host = s ;
			}

			r = true;
		}

		return r;
	}

	public String toUrl() {
		return format(scheme, host, port, path) ;
	}
}
