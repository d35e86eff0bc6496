/*
 * Reads the whole body of an HTTP response into one string for the caller.
 */
package com.belveto.thermometer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpConnectHelper {

	// An HTTP GET of strURL. Returns the response body; a failed connection or an error status
	// throws IOException.
	public String getStringFromURL(String strURL) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(strURL).openConnection();
		try
		{
			InputStream in = connection.getInputStream();
			// The \A delimiter matches only the start of input, so next() returns the entire body
			// as one token; an empty body has no token, hence the "" case.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally
		{
			connection.disconnect();
		}
	}
}
