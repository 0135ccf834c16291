/*
 * Adds file parts to the multipart POST body begun by MultipartRequest and finishes the request.
 * Each addFilePart writes part headers through the shared writer, lets the caller stream raw bytes
 * straight into the connection's output stream, then ends the part with CRLF. readResponse writes
 * the closing boundary, closes the body and reads the reply, so every part must be added before it
 * is called.
 */
package com.bravolix.hub.net.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

public class MultipartFileUpload extends MultipartRequest
{
	public MultipartFileUpload(String requestURL, ArrayList<Pair<String, String>> headers, String charset) throws IOException
	{
		super(requestURL, headers, charset);
	} 

	public static interface StreamWriter
	{
		void write(OutputStream stream) throws IOException;	
	}
	
	public void addFilePart(String fieldName, String fileName, StreamWriter streamWriter) throws IOException
	{
		writer.append("--" + boundary).append("\r\n");
		// ".gz" is added to the sent file name, while the content type is guessed from the name
		// without it.
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + ".gz" + "\"").append("\r\n");
		writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		// This flush moves the headers out of the writer's buffer so they reach the stream before
		// the raw bytes written next.
		writer.flush();

		streamWriter.write(outputStream);
		outputStream.flush();

		writer.append("\r\n");
		writer.flush();
	}
	
	public Pair<Integer, String> readResponse() throws IOException
	{
		// The last part already ends with CRLF, so this writes the closing boundary "--boundary--".
		// The body is read whatever the status code is.
		writer.flush();
		writer.append("--" + boundary + "--").append("\r\n");
		writer.close();
		
		// checks server's status code first
		int status = connection.getResponseCode();
		StringBuilder responseSB = new StringBuilder();
		try {
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						responseSB.append(line);
					}
				} finally {
					reader.close();
				}
			}
		} finally {
			connection.disconnect();
		}
		String response = responseSB.toString();
		
		return new Pair<Integer, String>(status, response);
	}
}
