/*
 * Joins scheme, host, port, path and query into one URL string, with each non-empty part after a
 * slash.
 */
package com.bravolix.hub.net;

import android.text.TextUtils;

/**
 * Service URL builder
 */
public class UrlBuilder {	
	public static String build(String s, String h, int p, String pa, String q) {
		StringBuilder b = new StringBuilder() ;
		
		b.append(s) ;
		b.append("://") ;
		b.append(h) ;
		
		if (!s.equals("http") || (p != 80)) {
			b.append(":") ;
			b.append(p) ;
		}
		
		if (!TextUtils.isEmpty(pa)) {
			b.append("/") ;
			b.append(pa) ;
		}
		
		if (!TextUtils.isEmpty(q)) {
			b.append("/") ;
			b.append(q) ;
		}
        		
		return b.toString() ;
	}
}
