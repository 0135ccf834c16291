/*
 * Starts a multipart/form-data POST and writes text parts to it. The constructor sets every header
 * and opens the output stream, so headers can only be passed in there; addTextPart then appends
 * one part per call, each opened by the boundary and ended with CRLF.
 */
package com.bravolix.hub.net.http;

import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MultipartRequest
{
	protected final String      boundary;
	protected String            charset;
	protected HttpURLConnection connection;
	protected OutputStream      outputStream;
	protected PrintWriter       writer;
 
	public MultipartRequest(String requestURL, ArrayList<Pair<String, String>> headers, String charset) throws IOException
	{
		this.charset = charset;
		// The boundary is "===", the current time in milliseconds, then "===", and stays the same
		// for the whole request.
		boundary = "===" + System.currentTimeMillis() + "===";
		connection = (HttpURLConnection)((new URL(requestURL)).openConnection());
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		// Set before the caller's headers, so a Content-Type pair in headers replaces this one.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (headers != null) {
			for (Pair<String, String> header : headers) {
				connection.setRequestProperty(header.first, header.second);
			}
		}
		outputStream = connection.getOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addTextPart(String fieldName, String value)
	{
		writer.append("--" + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"").append("\r\n");
		writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
		writer.append("\r\n");
		writer.append(value).append("\r\n");
		writer.flush();		
	}
}
