/*
 * Sends one HTTP request and returns its status with the body. The constructor opens and
 * configures the connection, setHeader adds request headers, addFormField writes name=value pairs
 * through a writer created on first use, and getResponse ends the body and reads the reply.
 * Headers must be set before the first write, since getOutputStream connects and the connection
 * then refuses new request properties.
 */
package com.bravolix.hub.net.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wraps one HttpURLConnection for a single request. Whatever the status, getResponse disconnects it, so
 * the connection is finished after that call.
 */
public class HttpRequest
{
	protected String			charset;
	protected HttpURLConnection	connection;
	protected PrintWriter		writer;
	public static String		CHARSET = "UTF-8";
	
	public HttpRequest(String url, String method, String charset) throws IOException
	{
		this.charset = charset;
		connection = (HttpURLConnection)((new URL(url)).openConnection());
		connection.setUseCaches(false);
		connection.setRequestMethod(method);
		// Output is enabled for every method except GET, so form fields can be written for those requests.
		connection.setDoOutput(!"GET".equals(method));
		connection.setDoInput(true);
		writer = null;
	}
	
	public OutputStream getOutputStream() throws IOException
	{
		return connection.getOutputStream(); 
	}
	
	public void setHeader(String name, String value)
	{
		connection.setRequestProperty(name, value);
	}
	
	public PrintWriter getWriter() throws IOException
	{
		if (writer == null) {
			// Autoflush only acts on println, printf and format, not append, which is why
			// addFormField flushes on its own.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charset), true);
		}
		return writer;
	}
	
	public void addFormField(String name, String value) throws IOException
	{
		// The first field starts the body with no separator and later ones get "&", so fields a=1
		// then b=2 give a=1&b=2, with names and values written exactly as passed.
		if (writer == null) {
			getWriter();
		} else {
			writer.append("&");
		}
		writer.append(name + "=" + value);
		writer.flush();
	}
	
	public Pair<Integer, String> getResponse() throws IOException
	{
		String response = "";
		if (writer != null) {
			writer.close(); 
		}
		
		int responseCode = connection.getResponseCode();
		// Only status 200 yields a body; a 201 or a 404 returns its code with an empty string.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				response = sb.toString();
				br.close();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} finally {
				connection.disconnect();
			}
		} else {
			connection.disconnect();
		}
		
		return new Pair<Integer, String>(responseCode, response);
	}

}
