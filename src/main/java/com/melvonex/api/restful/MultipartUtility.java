/*
 * Writes a multipart/form-data request straight onto an HttpURLConnection's output stream, with no
 * buffering of the whole body. The constructor sets the headers and opens the stream. Each add
 * call then writes one boundary-delimited part at once. finish() writes the closing delimiter and
 * closes the stream before asking for the status. So every part must be added before finish(), and
 * nothing can be added after it.
 */
package com.melvonex.api.restful;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one multipart/form-data POST: text fields and files are written as parts in the order
 * they are added, and finish() ends the body and reads the reply.
 */
public class MultipartUtility {

	/**
	 * The same string goes into the Content-Type header and into every part delimiter, which is
	 * how the receiver splits the body into parts.
	 */
	private final String boundary = "===" + System.currentTimeMillis() + "===";
	private final String twoHyphens = "--";
	private final String crlf = "\r\n";
	private String charset;
	private HttpURLConnection httpConn;
	private OutputStream outputStream;

	/**
	 * A non-null cookie is sent as "Authorization: Token <cookie>".
	 */
	public MultipartUtility(String requestURL, String charset, String cookie)
			throws IOException {
		this.charset = charset;
		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setRequestMethod("POST");
		httpConn.setUseCaches(false);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		// Headers must be set before getOutputStream below, because that call connects, and
		// HttpURLConnection rejects request properties once it is connected.
		httpConn.addRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		if (cookie != null)
			httpConn.addRequestProperty("Authorization", "Token " + cookie);
		outputStream = httpConn.getOutputStream();
	}

	public void addFormField(String name, String value) throws IOException {
		// For name "a" and value "1", this writes "--" plus the boundary, CRLF, the two header
		// lines, a blank line, then "1" and CRLF.
		write(twoHyphens + boundary + crlf
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + crlf
				+ "Content-Type: text/plain; charset=" + charset + crlf + crlf
				+ value + crlf);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		write(twoHyphens + boundary + crlf
				+ "Content-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + uploadFile.getName() + "\"" + crlf
				+ "Content-Type: application/octet-stream" + crlf + crlf);
		// The whole file is read into memory and sent as raw bytes, not re-encoded through the
		// charset.
		outputStream.write(Files.readAllBytes(uploadFile.toPath()));
		write(crlf);
	}

	/**
	 * Ends the body and returns the reply's lines; a status other than 200 throws IOException.
	 */
	public List<String> finish() throws IOException {
		// The closing delimiter is the boundary with "--" on both sides.
		write(twoHyphens + boundary + twoHyphens + crlf);
		outputStream.close();

		int status = httpConn.getResponseCode();
		// Only exactly 200 passes; a 201 or 204 also throws.
		if (status != 200)
			throw new IOException("Server returned non-OK status: " + status);

		List<String> response = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				httpConn.getInputStream(), charset));
		String line;
		// readLine drops line terminators, so a reply of "line1\nline2" becomes two entries.
		while ((line = reader.readLine()) != null) {
			response.add(line);
		}
		reader.close();
		httpConn.disconnect();
		return response;
	}

	private void write(String text) throws IOException {
		// Headers and text fields are encoded with the given charset; an unknown charset name
		// throws UnsupportedEncodingException, which is an IOException.
		outputStream.write(text.getBytes(charset));
	}
}
